// Stand-in for IntelliJ's com.intellij.openapi.ui.ComboBoxTableRenderer (not in kotlin-compiler): shows a
// cell's value as a label and edits it with a combo box of the given values (those isApplicable allows).
package com.intellij.openapi.ui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Shows the value's text as a label and edits it by picking from the values isApplicable allows
 * for the column.
 */
public class ComboBoxTableRenderer<T> extends JLabel implements TableCellRenderer, TableCellEditor {
    private final T[] values;
    private final EventListenerList editorListeners = new EventListenerList();
    private JComboBox<T> comboBox;

    public ComboBoxTableRenderer(T[] values) {
        this.values = values;
        setOpaque(true);
    }

    private String getTextFor(T value) {
        return value == null ? "" : value.toString();
    }

    protected boolean isApplicable(T value, int column) {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        setText(getTextFor((T) value));
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        return this;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        List<T> applicable = new ArrayList<>();
        for (T v : values) {
            if (isApplicable(v, column)) {
                applicable.add(v);
            }
        }
        // This stub edits with a plain JComboBox, where the IDE's class opens a popup list;
        // picking an item ends the edit at once through stopCellEditing.
        comboBox = new JComboBox<>(new DefaultComboBoxModel<>(new java.util.Vector<>(applicable)));
        comboBox.setSelectedItem(value);
        comboBox.addActionListener(e -> stopCellEditing());
        return comboBox;
    }

    @Override
    public Object getCellEditorValue() {
        return comboBox != null ? comboBox.getSelectedItem() : null;
    }

    @Override
    public boolean isCellEditable(EventObject event) {
        return true;
    }

    @Override
    public boolean shouldSelectCell(EventObject event) {
        return true;
    }

    @Override
    public boolean stopCellEditing() {
        ChangeEvent event = new ChangeEvent(this);
        for (CellEditorListener listener : editorListeners.getListeners(CellEditorListener.class)) {
            listener.editingStopped(event);
        }
        return true;
    }

    @Override
    public void cancelCellEditing() {
        ChangeEvent event = new ChangeEvent(this);
        for (CellEditorListener listener : editorListeners.getListeners(CellEditorListener.class)) {
            listener.editingCanceled(event);
        }
    }

    @Override
    public void addCellEditorListener(CellEditorListener l) {
        editorListeners.add(CellEditorListener.class, l);
    }

    @Override
    public void removeCellEditorListener(CellEditorListener l) {
        editorListeners.remove(CellEditorListener.class, l);
    }
}
