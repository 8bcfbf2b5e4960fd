/*
 * Models the "derivedProperties" element as a list of PivotTableDerivedProperty children. One
 * child is built for each direct "derivedProperty" element, in the order they appear.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableDerivedProperties extends PivotTableValueModel {

    public PivotTableDerivedProperties() {
        super("derivedProperties");
    }

    @Override
    protected void readChildren(Element element) {
        // Other child element names are ignored, so unrelated markup inside the element never
        // becomes a child.
        List<Element> propertyElements = DomUtil.getChildren(element, "derivedProperty");

        for (Element derivedEl : propertyElements) {
            PivotTableDerivedProperty derivedProperty = new PivotTableDerivedProperty();
            derivedProperty.fromXml(derivedEl);
            getChildren().add(derivedProperty);
        }
    }
}
