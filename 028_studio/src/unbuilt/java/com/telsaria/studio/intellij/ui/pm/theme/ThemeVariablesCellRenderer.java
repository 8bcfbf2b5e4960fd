/*
 * Renders the string cells of the variables table. A row whose variable still holds its base value
 * is drawn in the disabled style, unless that row is selected.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import com.telsaria.studio.backend.model.ThemeVariable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class ThemeVariablesCellRenderer extends DefaultTableCellRenderer {

    final ThemeVariablesEditor editor;

    ThemeVariablesCellRenderer(ThemeVariablesEditor editor) {
        super();
        this.editor = editor;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // The view row must be converted because the search filter can hide rows, while
        // themeVariables is indexed by model row.
        int modelRowIdx = editor.variablesTable.convertRowIndexToModel(row);
        ThemeVariable variable = editor.themeVariables.get(modelRowIdx);

        this.setEnabled(!variable.isBaseValue() || isSelected);

        return component;
    }
}
