/*
 * Models one property element of a datasource, with name, datatype and class as attribute keys.
 * getName returns the name attribute value, and nested elements are ignored.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class DatasourceProperty extends ValueModel {

    public static final String PROPERTY = "property";

    public static final String NAME = "name";
    public static final String DATATYPE = "datatype";
    public static final String CLAZZ = "class";

    public DatasourceProperty() {
        this.xmlName = PROPERTY;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // No nested elements
    }

    public String getName() {
        return (String) getPropertyValue(NAME);
    }
}
