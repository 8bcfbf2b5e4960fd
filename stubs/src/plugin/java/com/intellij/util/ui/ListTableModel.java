// Stand-in for IntelliJ's com.intellij.util.ui.ListTableModel (not in kotlin-compiler): a table model over
// a list of items whose columns are ColumnInfos.
package com.intellij.util.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ListTableModel<Item> extends AbstractTableModel {
    private ColumnInfo[] columns;
    private List<Item> items;

    public ListTableModel(ColumnInfo... columns) {
        this(columns, new ArrayList<>());
    }

    public ListTableModel(ColumnInfo[] columns, List<Item> items) {
        this.columns = columns;
        this.items = new ArrayList<>(items);
    }

    /**
     * selectedColumn is ignored and no sorting is set up, unlike IntelliJ, which uses it as the
     * column the rows are first sorted by.
     */
    public ListTableModel(ColumnInfo[] columns, List<Item> items, int selectedColumn) {
        this(columns, items);
    }

    public ColumnInfo[] getColumnInfos() {
        return columns;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = new ArrayList<>(items);
        fireTableDataChanged();
    }

    public Item getItem(int row) {
        return items.get(row);
    }

    public int indexOf(Item item) {
        return items.indexOf(item);
    }

    /**
     * Adds a new, empty row (the IDE's EditableModel member); a model that knows how to create its
     * item overrides it.
     */
    public void addRow() {
        throw new UnsupportedOperationException("This model does not create new rows");
    }

    public void addRow(Item item) {
        items.add(item);
        fireTableRowsInserted(items.size() - 1, items.size() - 1);
    }

    public void removeRow(int index) {
        items.remove(index);
        fireTableRowsDeleted(index, index);
    }

    @Override
    public int getRowCount() {
        return items.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column].getName();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return columns[column].getColumnClass();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getValueAt(int row, int column) {
        return columns[column].valueOf(items.get(row));
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean isCellEditable(int row, int column) {
        return columns[column].isCellEditable(items.get(row));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setValueAt(Object value, int row, int column) {
        columns[column].setValue(items.get(row), value);
        fireTableCellUpdated(row, column);
    }
}
