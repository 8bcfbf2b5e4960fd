/*
 * Table cell renderer for the theme variables editor that draws a row disabled (greyed) while its
 * variable still holds the base value, unless the row is selected.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import com.telsaria.studio.backend.model.ThemeVariable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class ThemeVariablesCellRenderer extends DefaultTableCellRenderer {

    final ThemeVariablesEditor editor;

    ThemeVariablesCellRenderer(ThemeVariablesEditor editor) {
        this.editor = editor;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component component;
        try {
            component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Maps the view row to a model row so that sorting or filtering in the table does not
            // pick the wrong variable.
            int modelRow = editor.variablesTable.convertRowIndexToModel(row);
            ThemeVariable themeVariable = editor.themeVariables.get(modelRow);
            setEnabled(!themeVariable.isBaseValue() || isSelected);
        } catch (ArrayIndexOutOfBoundsException e) {
            // If the lookup throws, the cell is still rendered, only disabled.
            setEnabled(false);
            component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }

        return component;
    }
}
