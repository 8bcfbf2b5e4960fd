package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

/**
 * The "properties" element of a datasource: one DsPropertyValue child per "property" element.
 */
public class DsPropertiesValue extends ValueModel {

    public static final String PROPERTIES = "properties";

    public DsPropertiesValue() {
        xmlName = PROPERTIES;
    }

    @Override
    protected void readChildren(Element element) {
        // Each direct property child becomes a DsPropertyValue child, in document order.
        for (Element propertyEl : DomUtil.getChildren(element, DsPropertyValue.PROPERTY)) {
            DsPropertyValue property = new DsPropertyValue();
            property.fromXml(propertyEl);
            getChildren().add(property);
        }
    }
}
