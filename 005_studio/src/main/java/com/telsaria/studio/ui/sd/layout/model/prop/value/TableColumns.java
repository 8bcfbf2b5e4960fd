/*
 * Models a table's "columns" element: an optional group child followed by TableColumn children.
 * All of them share one children list, and getGroup and getColumns pick them back out by type.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.ArrayList;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TableColumns extends ValueModel {

    public static final String COLUMNS = "columns";


    public TableColumns() {
        this.xmlName = COLUMNS;
    }

    /**
     * Returns the first TableGroup among the children, or null when there is none.
     */
    public TableGroup getGroup() {
        for (ValueModel child : getChildren()) {
            if (child instanceof TableGroup)
                return (TableGroup) child;
        }
        return null;
    }

    /**
     * A new list is built on each call, so changing it does not change the model. Columns keep the
     * order of the children list.
     */
    public List<TableColumn> getColumns() {
        List<TableColumn> columns = new ArrayList<>();
        for (ValueModel model : getChildren()) {
            if (model instanceof TableColumn) {
                columns.add((TableColumn) model);
            }
        }
        return columns;
    }

    @Override
    protected void readChildren(Element element) {
        // Only the element getChild returns is read, and the group is added before any column.
        Element groupEl = DomUtil.getChild(element, "group");

        if (groupEl != null) {
            TableGroup group = new TableGroup();
            group.fromXml(groupEl);
            getChildren().add(group);
        }

        // Direct "column" children are appended in the order DomUtil returns them. With none
        // present, the list holds at most the group.
        List<Element> columnElements = DomUtil.getChildren(element, TableColumn.COLUMN);

        for (Element columnEl : columnElements) {
            TableColumn column = new TableColumn();
            column.fromXml(columnEl);
            getChildren().add(column);
        }
    }
}
