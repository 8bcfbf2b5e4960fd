/*
 * Models the "properties" element as a list of plain PivotTableProperty children, one for each
 * direct "property" element. Anything nested inside each property is left unread, because
 * PivotTableProperty reads no children.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableProperties extends PivotTableValueModel {

    public PivotTableProperties() {
        super("properties");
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
