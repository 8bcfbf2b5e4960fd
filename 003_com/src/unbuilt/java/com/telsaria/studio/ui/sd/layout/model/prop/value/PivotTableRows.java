/*
 * Parses the "rows" element: each "row" child is read into a PivotTableRow and appended in
 * document order, and with no row children the list stays empty.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableRows extends PivotTableValueModel {

    public PivotTableRows() {
        super("rows");
    }

    @Override
    protected void readChildren(Element element) {
        for (Element elem : DomUtil.getChildren(element, "row")) {
            PivotTableRow pivotTableRow = new PivotTableRow();
            pivotTableRow.fromXml(elem);
            getChildren().add(pivotTableRow);
        }
    }
}
