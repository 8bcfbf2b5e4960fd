/*
 * Shows a table column as buttons and passes each click to an action as a CellActionEvent that
 * carries the model row. The constructor installs the same instance as the column's renderer and
 * its editor. One button paints every cell, while a second button is the live editor that receives
 * clicks. A click stops editing first and then calls the action.
 */
package com.telsaria.studio.intellij.util.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows a table column as buttons that carry the cell's text. A click on a button runs the action
 * with a CellActionEvent that names the clicked row (as a row of the table's model).
 */
public class ButtonTableColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {
    private final JTable table;
    private final Action action;
    /**
     * Reused for every painted cell, since a renderer component is only stamped and never receives
     * clicks.
     */
    private final JButton renderButton = new JButton();
    private final JButton editButton = new JButton();
    /**
     * Kept so that stopping the edit hands the cell's own value back unchanged.
     */
    private Object editorValue;

    public ButtonTableColumn(JTable table, Action action, int column) {
        this.table = table;
        this.action = action;
        editButton.setFocusPainted(false);
        // Routes the editor button's clicks to actionPerformed below.
        editButton.addActionListener(this);

        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        tableColumn.setCellRenderer(this);
        tableColumn.setCellEditor(this);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        // A null cell shows a button with empty text.
        renderButton.setText(value == null ? "" : value.toString());
        return renderButton;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        editorValue = value;
        editButton.setText(value == null ? "" : value.toString());
        return editButton;
    }

    @Override
    public Object getCellEditorValue() {
        return editorValue;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int viewRow = table.getEditingRow();
        // Converting maps a sorted or filtered view row to the model row, while -1 means no cell
        // is being edited.
        int row = viewRow < 0 ? -1 : table.convertRowIndexToModel(viewRow);
        // The row is read before this call because stopping the edit clears the table's editing
        // row.
        fireEditingStopped();
        action.actionPerformed(new CellActionEvent(table, ActionEvent.ACTION_PERFORMED, e.getActionCommand(), row));
    }

    /**
     * The event the action gets: the row whose button was clicked, or -1.
     */
    public static class CellActionEvent extends ActionEvent {
        private final int editingRow;

        public CellActionEvent(Object source, int id, String command, int editingRow) {
            super(source, id, command);
            this.editingRow = editingRow;
        }

        public int getEditingRow() {
            return editingRow;
        }
    }
}
