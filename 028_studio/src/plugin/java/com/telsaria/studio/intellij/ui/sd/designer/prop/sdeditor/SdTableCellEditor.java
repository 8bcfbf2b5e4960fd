/*
 * Adapts a component editor to a JTable cell and ends the cell edit when that editor reports a
 * stop or cancel. Starting an edit loads the row's property item into the component editor and
 * records the table and row. Stopping flushes the component editor, returns focus to the table and
 * clears that record.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.ptable.PTableCellEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;

import java.awt.Component;

import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdTableCellEditor extends PTableCellEditor
        implements SdEditingListener{

    protected SdComponentEditor myEditor;
    /**
     * This is non-null only while a cell is being edited, and it tells stopCellEditing whether
     * there is anything to stop.
     */
    protected JTable myTable;
    protected int myRow;

    public SdTableCellEditor(){
    }

    public void init(@NotNull SdComponentEditor editor){
        this.myEditor=editor;
    }


    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row, int column) {
        assert value instanceof SdPropertyItem;
        myEditor.setProperty((SdPropertyItem)value);
        startCellEditing(table,row);
        return myEditor.getComponent();
    }

    protected void startCellEditing(@NotNull JTable table, int row) {
        myTable=table;
        myRow=row;
    }

    @Override
    public boolean stopCellEditing() {
        // A second stop, after the first has cleared myTable, does nothing and reports success.
        if (myTable!=null){
            myEditor.stopEditing();
            myTable.requestFocus();
            try {
                super.stopCellEditing();
            }catch (Throwable cause){
                cancelCellEditing();
                return false;
            }
            myTable=null;
            myRow=-1;
        }
        return true;
    }


    @Override
    public Object getCellEditorValue() {
        return myEditor.getValue();
    }


    @Override
    public void stopEditing(@NotNull SdComponentEditor componentEditor, @Nullable Object value) {
        stopCellEditing();
    }

    @Override
    public void cancelEditing(@NotNull SdComponentEditor componentEditor) {
        cancelCellEditing();
    }

}
