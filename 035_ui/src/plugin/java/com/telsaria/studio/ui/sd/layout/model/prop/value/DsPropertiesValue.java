/*
 * Model value for a "properties" XML element whose children are read from the first nested
 * "properties" tag as one DsPropertyValue.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class DsPropertiesValue extends ValueModel {
    public static final String PROPERTIES = "properties";

    public DsPropertiesValue() {
        xmlName = PROPERTIES;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // Only the first matching sub-tag is read, so each call adds one child.
        XmlTag propertyTag = xmlTag.findFirstSubTag(PROPERTIES);
        DsPropertyValue property = new DsPropertyValue();
        property.fromXml(propertyTag);
        getChildren().add(property);
    }
}
