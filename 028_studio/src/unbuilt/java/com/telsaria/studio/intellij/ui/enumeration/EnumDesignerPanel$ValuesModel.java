package com.telsaria.studio.intellij.ui.enumeration;

import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.EnumModel;

import javax.swing.table.DefaultTableModel;

/**
 * Rows come from panel.enumModel, not from DefaultTableModel's own data vector. Column 0 is the
 * name and column 1 is the value.
 */
class ValuesModel extends DefaultTableModel {

    final EnumDesignerPanel panel;

    ValuesModel(EnumDesignerPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Enum.Value value = panel.enumModel.getValues().get(rowIndex);
        return columnIndex == 0 ? value.getName() : value.getValue();
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        Enum.Value value = panel.enumModel.getValues().get(rowIndex);

        if (columnIndex == 1) {
            // Commits only on an actual change, so confirming an unchanged cell does not trigger
            // the commit callback.
            if (!aValue.equals(value.getValue())) {
                value.setValue((String) aValue);

                panel.commit();
            }
        } else if (columnIndex == 0) {
            if (!aValue.equals(value.getName())) {
                value.setName((String) aValue);

                panel.commit();
            }
        }

    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Both columns can always be edited; ValueEditor validation decides whether an edit is
        // accepted.
        return true;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? "Name" : "Value";
    }

    @Override
    public int getRowCount() {
        // The DefaultTableModel constructor calls this before the panel is assigned
        if (panel == null) {
            return 0;
        }
        return panel.enumModel.getValues().size();
    }

    /**
     * Must be called before panel.enumModel is replaced, because the old size is read from it.
     * Fires insert or delete events for the size difference, then an update starting at row 0.
     */
    void updateModel(EnumModel newModel) {
        int newValuesSize = newModel.getValues().size();
        int oldValuesSize = panel.enumModel.getValues().size();

        if (newValuesSize > oldValuesSize) {
            fireTableRowsInserted(oldValuesSize + 1, newValuesSize);
        } else if (newValuesSize < oldValuesSize) {
            fireTableRowsDeleted(newValuesSize + 1, oldValuesSize);
        }
        fireTableRowsUpdated(0, newValuesSize);
    }
}
