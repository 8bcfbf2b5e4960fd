/*
 * Models a list of PivotTableInclusionProperty children, one for each direct "property" element.
 * The caller supplies the tag name, so one type serves list elements with different names.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableInclusions extends PivotTableValueModel {

    public PivotTableInclusions(String xmlName) {
        super(xmlName);
    }

    @Override
    protected void readChildren(Element element) {
        // Non-"property" children are skipped. An element without any of them yields an empty
        // list.
        List<Element> propertyElements = DomUtil.getChildren(element, "property");

        for (Element propertyEl : propertyElements) {
            PivotTableInclusionProperty property = new PivotTableInclusionProperty();
            property.fromXml(propertyEl);
            getChildren().add(property);
        }
    }
}
