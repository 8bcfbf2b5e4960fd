/*
 * Models a list of RelatedEntitiesProperty children, one for each direct "property" element. It
 * sets no element name of its own.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class RelatedEntitiesProperties extends ValueModel {

    public RelatedEntitiesProperties() {
        // xmlName is set to null explicitly, so this model carries no tag name.
        this.xmlName = null;
    }

    @Override
    protected void readChildren(Element element) {
        List<Element> propertyElements = DomUtil.getChildren(element, "property");

        // Children are appended in the order DomUtil returns the matching elements.
        for (Element propertyEl : propertyElements) {
            RelatedEntitiesProperty property = new RelatedEntitiesProperty();
            property.fromXml(propertyEl);
            getChildren().add(property);
        }
    }
}
