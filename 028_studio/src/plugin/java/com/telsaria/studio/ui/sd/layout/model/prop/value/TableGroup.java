/*
 * Models a group element inside a table's columns. Each column sub-element becomes a TableColumn
 * child in document order, and other sub-elements are ignored.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.List;

public class TableGroup extends ValueModel{
    public static final String GROUP = "group";

    public TableGroup() {
        this.xmlName = GROUP;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        List<XmlTag> columns = Arrays.asList(xmlTag.findSubTags(TableColumn.COLUMN));
        for (XmlTag column : columns) {
            TableColumn col = new TableColumn();
            col.fromXml(column);
            getChildren().add(col);

        }
    }
}
