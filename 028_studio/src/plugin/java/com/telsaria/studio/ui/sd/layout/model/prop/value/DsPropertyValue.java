/*
 * Models a property element with no nested elements; its attributes are left to the inherited
 * ValueModel handling.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class DsPropertyValue extends ValueModel {

    public static final String PROPERTY = "property";

    public DsPropertyValue() {
        this.xmlName = PROPERTY;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // No nested elements
    }
}
