/*
 * Holds the visible rows as a flat list of PTableItem, with an expanded group's shown descendants
 * directly after it. expand and collapse insert or remove those rows, then fire a full data
 * change.
 */
package com.telsaria.studio.intellij.ui.ptable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;

/**
 * Two columns (name, value) over a list of items; an expanded group's children follow it as rows.
 * Every cell holds the row's item, which the renderers and editors read.
 */
public class PTableModel extends AbstractTableModel {
    private final List<PTableItem> myItems = new ArrayList<>();

    public void setItems(@NotNull List<? extends PTableItem> items) {
        myItems.clear();
        myItems.addAll(items);
        fireTableDataChanged();
    }

    @NotNull
    public List<PTableItem> getItems() {
        // The live backing list: changes made through it fire no table events.
        return myItems;
    }

    @Override
    public int getRowCount() {
        return myItems.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The column is ignored, so both cells of a row return the same item.
        return myItems.get(rowIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return myItems.get(rowIndex).isEditable(columnIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // Writes through the item's setValue whichever column was edited.
        myItems.get(rowIndex).setValue(value);
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    public void expand(int rowIndex) {
        PTableItem item = myItems.get(rowIndex);
        if (!item.hasChildren() || item.isExpanded()) {
            return;
        }
        item.setExpanded(true);
        // Only direct children are inserted. Example: a group at row 2 with three children puts
        // them at rows 3 to 5.
        myItems.addAll(rowIndex + 1, item.getChildren());
        fireTableDataChanged();
    }

    public void collapse(int rowIndex) {
        PTableItem item = myItems.get(rowIndex);
        if (!item.isExpanded()) {
            return;
        }
        item.setExpanded(false);
        int end = rowIndex + 1;
        // Scans past every row descended from the item at any depth and clears their expanded
        // flags, so a later expand starts from collapsed children. Example: a group at row 2 has
        // an expanded child at row 3 whose children are at rows 4 and 5; end stops at 6, and rows
        // 3 to 5 are removed.
        while (end < myItems.size() && isUnder(myItems.get(end), item)) {
            if (myItems.get(end).isExpanded()) {
                myItems.get(end).setExpanded(false);
            }
            end++;
        }
        myItems.subList(rowIndex + 1, end).clear();
        fireTableDataChanged();
    }

    private static boolean isUnder(PTableItem item, PTableItem group) {
        for (PTableItem parent = item.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == group) {
                return true;
            }
        }
        return false;
    }
}
