/*
 * Reads the same shape as PivotTableProperties, one PivotTableProperty for each direct "property"
 * element. The caller supplies the tag name, so the list can sit under any element name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTablePropertiesList extends PivotTableValueModel {

    public PivotTablePropertiesList(String xmlName) {
        super(xmlName);
    }

    @Override
    protected void readChildren(Element element) {
        List<Element> propertyElements = DomUtil.getChildren(element, "property");

        for (Element propertyEl : propertyElements) {
            PivotTableProperty property = new PivotTableProperty();
            property.fromXml(propertyEl);
            getChildren().add(property);
        }
    }
}
