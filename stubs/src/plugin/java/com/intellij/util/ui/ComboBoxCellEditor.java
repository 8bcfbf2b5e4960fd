// Stand-in for IntelliJ's com.intellij.util.ui.ComboBoxCellEditor (not in kotlin-compiler): a table cell
// editor choosing among the subclass's getComboBoxItems in a combo box.
package com.intellij.util.ui;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

public abstract class ComboBoxCellEditor extends DefaultCellEditor {
    public ComboBoxCellEditor() {
        super(new JComboBox<String>());
        setClickCountToStart(2);
    }

    protected abstract List<String> getComboBoxItems();

    @SuppressWarnings("unchecked")
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        JComboBox<String> comboBox = (JComboBox<String>) getComponent();
        comboBox.setModel(new DefaultComboBoxModel<>(getComboBoxItems().toArray(new String[0])));
        comboBox.setSelectedItem(value);
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
}
