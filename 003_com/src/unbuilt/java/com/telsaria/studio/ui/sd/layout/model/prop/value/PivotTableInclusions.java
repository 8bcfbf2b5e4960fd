/*
 * Parses an inclusions list: each "property" child of the given element is read into a
 * PivotTableInclusionProperty and appended to the children in document order, under an element
 * name the caller supplies.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableInclusions extends PivotTableValueModel {

    public PivotTableInclusions(String propName) {
        super(propName);
    }

    @Override
    protected void readChildren(Element element) {
        for (Element elem : DomUtil.getChildren(element, "property")) {
            PivotTableInclusionProperty pivotTableProperty = new PivotTableInclusionProperty();
            pivotTableProperty.fromXml(elem);
            getChildren().add(pivotTableProperty);
        }
    }

}
