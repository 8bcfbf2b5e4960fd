/*
 * Models the "rows" element as a list of PivotTableRow children, one for each direct "row"
 * element. Other names are skipped, and an empty element gives an empty list.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableRows extends PivotTableValueModel {

    public PivotTableRows() {
        super("rows");
    }

    @Override
    protected void readChildren(Element element) {
        List<Element> propertyElements = DomUtil.getChildren(element, "row");

        for (Element propertyEl : propertyElements) {
            PivotTableRow row = new PivotTableRow();
            row.fromXml(propertyEl);
            getChildren().add(row);
        }
    }
}
