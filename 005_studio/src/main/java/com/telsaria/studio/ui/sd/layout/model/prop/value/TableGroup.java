/*
 * Reads a "group" XML element by turning each direct "column" child into a TableColumn, filled
 * through its own fromXml and appended to the children in document order.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TableGroup extends ValueModel {

    public static final String GROUP = "group";

    public TableGroup() {
        xmlName = GROUP;
    }

    @Override
    protected void readChildren(Element element) {
        List<Element> columnElements = DomUtil.getChildren(element, "column");
        for (Element columnEl : columnElements) {
            TableColumn column = new TableColumn();
            column.fromXml(columnEl);
            getChildren().add(column);
        }
    }
}
