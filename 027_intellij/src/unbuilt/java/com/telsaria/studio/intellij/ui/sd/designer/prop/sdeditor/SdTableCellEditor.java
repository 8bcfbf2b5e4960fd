/*
 * Bridges a property editor into a JTable cell. Each edit loads the row's SdPropertyItem into the
 * editor and remembers the table and row. Stop requests, whether from the table or from the editor
 * as its listener, commit pending text before stopping, and a failing stop falls back to
 * cancelling.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.ptable.PTableCellEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;

import java.awt.Component;

import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdTableCellEditor extends PTableCellEditor implements SdEditingListener {

    protected SdComponentEditor myEditor;
    protected JTable myTable;
    protected int myRow;


    public void init(@NotNull SdComponentEditor editor) {
        this.myEditor = editor;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The table model must supply SdPropertyItem values, since the editor is loaded from the
        // cell value before its component is returned.
        assert value instanceof SdPropertyItem;
        myEditor.setProperty((SdPropertyItem) value);
        startCellEditing(table, row);
        return myEditor.getComponent();
    }

    protected void startCellEditing(@NotNull JTable table, int rowNum) {
        this.myTable = table;
        this.myRow = rowNum;
    }

    @Override
    public void stopCellEditingWithoutCommit() {
        // Unlike stopCellEditing, this skips the editor's commit and leaves the remembered table
        // and row as they are.
        if (myTable != null) {
            try {
                super.stopCellEditing();
            } catch (Throwable e) {
                cancelCellEditing();
            }
        }
    }

    @Override
    public boolean stopCellEditing() {
        // A null table means no edit is active, so it reports success at once. Otherwise pending
        // text is committed first, and if the superclass stop throws, the edit is cancelled and
        // false is returned.
        if (myTable != null) {
            myEditor.stopEditing();
            try {
                super.stopCellEditing();
            } catch (Throwable e) {
                cancelCellEditing();
                return false;
            }
            myTable = null;
            myRow = -1;
        }
        return true;
    }

    @Override
    public Object getCellEditorValue() {
        return myEditor.getValue();
    }

    @Override
    public void stopEditing(@NotNull SdComponentEditor editor, @Nullable Object aValue) {
        stopCellEditing();
    }

    @Override
    public void cancelEditing(@NotNull SdComponentEditor editor) {
        cancelCellEditing();
    }
}
