// Stand-in for IntelliJ's com.intellij.util.ui.table.ComboBoxTableCellEditor (not in kotlin-compiler): a
// table cell editor offering the constants of the cell's enum class (or a Boolean's two values) in a
// combo box.
package com.intellij.util.ui.table;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class ComboBoxTableCellEditor extends DefaultCellEditor {
    public ComboBoxTableCellEditor() {
        super(new JComboBox<Object>());
    }

    @SuppressWarnings("unchecked")
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        JComboBox<Object> comboBox = (JComboBox<Object>) getComponent();
        Class<?> type = table.getColumnClass(column);
        Object[] values = type.isEnum() ? type.getEnumConstants()
                : value != null && value.getClass().isEnum() ? value.getClass().getEnumConstants()
                : value instanceof Boolean ? new Object[]{Boolean.TRUE, Boolean.FALSE}
                : new Object[]{value};
        comboBox.setModel(new DefaultComboBoxModel<>(values));
        comboBox.setSelectedItem(value);
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
}
