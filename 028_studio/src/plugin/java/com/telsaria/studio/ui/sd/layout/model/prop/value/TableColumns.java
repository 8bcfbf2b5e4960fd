/*
 * Models a columns element that holds at most one group and any number of column children. Its
 * lookups pick each kind out of the shared child list.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableColumns extends ValueModel {
    public static final String COLUMNS = "columns";

    public TableColumns() {
        this.xmlName = COLUMNS;
    }

    /**
     * Returns the first TableGroup child, or null when there is no group.
     */
    public TableGroup getGroup() {
        for (ValueModel child : getChildren()) {
            if(child instanceof TableGroup) {
                return (TableGroup) child;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call, holding only direct column children; columns inside the
     * group are not included.
     */
    public List<TableColumn> getColumns() {
        List<TableColumn> result = new ArrayList<>();
        for (ValueModel child : getChildren()) {
            if(child instanceof TableColumn) {
                result.add((TableColumn) child);
            }
        }
        return result;
    }


    @Override
    protected void readChildren(XmlTag table) {
        // Only the first group tag is read, and it is added before the columns, so children are
        // ordered group first, then columns, whatever the document order.
        XmlTag group = table.findFirstSubTag(TableGroup.GROUP);
        if(group != null) {
            TableGroup tableGroup = new TableGroup();
            tableGroup.fromXml(group);
            getChildren().add(tableGroup);
        }

        List<XmlTag> columns = Arrays.asList(table.findSubTags(TableColumn.COLUMN));
        for (XmlTag column : columns) {
            TableColumn col = new TableColumn();
            col.fromXml(column);
            getChildren().add(col);

        }
    }


}
