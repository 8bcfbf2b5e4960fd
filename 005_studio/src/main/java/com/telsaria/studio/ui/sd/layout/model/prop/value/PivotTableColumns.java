/*
 * Models the "columns" element as a list of PivotTableColumn children. Each direct "column" child
 * element is built with fromXml and then appended.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableColumns extends PivotTableValueModel {

    public PivotTableColumns() {
        super("columns");
    }

    @Override
    protected void readChildren(Element element) {
        // Only direct children named "column" are taken, and others are skipped. An element with
        // none of them leaves the children list empty.
        List<Element> propertyElements = DomUtil.getChildren(element, "column");

        for (Element columnEl : propertyElements) {
            PivotTableColumn column = new PivotTableColumn();
            column.fromXml(columnEl);
            getChildren().add(column);
        }
    }
}
