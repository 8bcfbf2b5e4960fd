/*
 * Models a "columns" element that holds an optional column group plus the plain columns, all kept
 * in one shared children list that getGroup and getColumns filter by type.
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

    public TableGroup getGroup() {
        for (ValueModel child : getChildren())
            if (child instanceof TableGroup)
                return (TableGroup) child;

        return null;
    }

    public List<TableColumn> getColumns() {
        // getColumns returns a new list, so adding to it does not change the model; changes must
        // go through getChildren().
        List<TableColumn> result = new ArrayList<>();

        for (ValueModel child : getChildren())
            if (child instanceof TableColumn)
                result.add((TableColumn) child);

        return result;
    }
    @Override
    protected void readChildren(Element element) {
        // Only one group is read, and it is added before the columns, so after reading the group
        // comes first in the children and is written first, whatever its position in the XML.
        Element groupElem = DomUtil.getChild(element, TableGroup.GROUP);
        if (groupElem != null) {
            TableGroup tableGroup = new TableGroup();
            tableGroup.fromXml(groupElem);
            getChildren().add(tableGroup);
        }

        List<Element> children = DomUtil.getChildren(element, TableColumn.COLUMN);
        for (Element child : children) {
            TableColumn column = new TableColumn();
            column.fromXml(child);
            getChildren().add(column);
        }
    }
}
