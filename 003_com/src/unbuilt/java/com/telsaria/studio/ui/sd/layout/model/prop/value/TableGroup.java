/*
 * Models a "group" element inside a columns element: each "column" child is read into a
 * TableColumn and appended in document order, so grouped columns sit under the group instead of
 * beside the top-level ones.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TableGroup extends ValueModel {

    public static final String GROUP = "group";

    public TableGroup() {
        this.xmlName = GROUP;
    }
    @Override
    protected void readChildren(Element element) {
        List<Element> columns = DomUtil.getChildren(element, TableColumn.COLUMN);
        for (Element column : columns) {
            TableColumn tableColumn = new TableColumn();
            tableColumn.fromXml(column);
            getChildren().add(tableColumn);
        }
    }

}
