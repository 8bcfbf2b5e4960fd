// Stand-in for IntelliJ's com.intellij.util.ui.ColumnInfo (not in kotlin-compiler): one column of a
// ListTableModel: its name, the value it shows for an item, and how that value is edited.
package com.intellij.util.ui;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.Nullable;

public abstract class ColumnInfo<Item, Aspect> {
    private String name;

    public ColumnInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Nullable
    public abstract Aspect valueOf(Item item);

    public Class<?> getColumnClass() {
        return String.class;
    }

    public boolean isCellEditable(Item item) {
        return false;
    }

    public void setValue(Item item, Aspect value) {
    }

    @Nullable
    public TableCellRenderer getRenderer(Item item) {
        return null;
    }

    @Nullable
    public TableCellEditor getEditor(Item item) {
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
