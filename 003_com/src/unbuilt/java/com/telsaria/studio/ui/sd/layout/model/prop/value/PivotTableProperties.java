/*
 * Parses the fixed "properties" element: each "property" child becomes a PivotTableProperty
 * appended to the children in document order, and other child elements are ignored.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableProperties extends PivotTableValueModel {

    public PivotTableProperties() {
        super("properties");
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
