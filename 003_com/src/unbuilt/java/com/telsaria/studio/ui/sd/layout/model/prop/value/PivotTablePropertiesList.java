/*
 * Parses children exactly as PivotTableProperties does, each "property" child read into a
 * PivotTableProperty, but the element name comes from the caller instead of being fixed to
 * "properties".
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTablePropertiesList extends PivotTableValueModel {

    public PivotTablePropertiesList(String propName) {
        super(propName);
    }

    @Override
    protected void readChildren(Element element) {
        for (Element elem : DomUtil.getChildren(element, "property")) {
            PivotTableProperty pivotTableProperty = new PivotTableProperty();
            pivotTableProperty.fromXml(elem);
            getChildren().add(pivotTableProperty);
        }
    }
}
