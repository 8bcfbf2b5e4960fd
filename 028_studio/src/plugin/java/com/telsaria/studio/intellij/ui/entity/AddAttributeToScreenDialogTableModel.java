/*
 * Backs the dialog's two-column table with a list of row items, all unchecked at first. Column 0
 * shows each item's label, and column 1 is a checkbox whose header is the attribute name. Reads
 * and checkbox edits go straight to the items rather than to DefaultTableModel's own storage.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.attr.AttributesContainerInfo;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.List;

import javax.swing.table.DefaultTableModel;

import one.util.streamex.StreamEx;

class AddAttributeToScreenDialogTableModel extends DefaultTableModel {
    final List<AddAttributeToScreenDialogTableItem> items;

    AddAttributeToScreenDialogTableModel(List<AttributesContainerInfo> possibleContainers,
                                         EntityAttribute attribute) {
        // Passing the container count as the row count makes the base class report one row per
        // item.
        super(new String[] {"Screen", attribute.getName()}, possibleContainers.size());
        this.items = StreamEx.of(possibleContainers)
                .map(container -> new AddAttributeToScreenDialogTableItem(container, false))
                .toList();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column != 0;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return String.class;
            case 1:
                // Boolean makes JTable draw and edit column 1 as a checkbox.
                return Boolean.class;
        }
        return super.getColumnClass(columnIndex);
    }

    @Override
    public Object getValueAt(int row, int column) {
        AddAttributeToScreenDialogTableItem item = items.get(row);
        switch (column) {
            case 0: return item.toString();
            case 1: return item.selected;
        }
        return null;
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        // A checkbox toggle stores the flag on the item, where commit and getValueAt read it.
        if (column == 1 && aValue instanceof Boolean) {
            items.get(row).selected = (boolean) aValue;
            return;
        }
        super.setValueAt(aValue, row, column);
    }
}
