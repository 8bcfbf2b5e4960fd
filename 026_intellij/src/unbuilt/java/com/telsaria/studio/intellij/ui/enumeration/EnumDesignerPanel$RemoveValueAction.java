/*
 * Toolbar action that deletes the selected enum value, first from the model list and then from the
 * table view, and updates focus and the empty-list placeholder before committing the panel.
 */
package com.telsaria.studio.intellij.ui.enumeration;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.util.SystemInfo;

import org.jetbrains.annotations.NotNull;

class EnumDesignerPanel$RemoveValueAction extends AnAction {
    private static final String REMOVE_VALUE = "Remove Value";
    final EnumDesignerPanel panel;

    EnumDesignerPanel$RemoveValueAction(EnumDesignerPanel panel) {
        super(REMOVE_VALUE, REMOVE_VALUE, AllIcons.General.Remove);
        this.panel = panel;

        // Cmd+Backspace on macOS and Alt+Delete elsewhere, bound to the values table component.
        registerCustomShortcutSet(CustomShortcutSet.fromString(SystemInfo.isMac ? "meta BACK_SPACE" : "alt DELETE"), panel.valuesTable);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabled(panel.valuesTable.getSelectedRow() != -1);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // The selected row index doubles as the index into the model's value list.
        panel.enumModel.getValues().remove(panel.valuesTable.getSelectedRow());

        // The table is told about the deletion only after the model list has shrunk.
        panel.tableModel.fireTableRowsDeleted(panel.valuesTable.getSelectedRow(), panel.valuesTable.getSelectedRow());
        // Discards any open cell editor without saving, so it does not stay attached to the
        // deleted row.
        panel.valuesTable.removeEditor();

        if (panel.enumModel.getValues().isEmpty()) {
            // With no rows left, focus moves to the surrounding panel.
            panel.tablePanel.requestFocus();
        }

        // The placeholder check runs after removal so an emptied list shows it before the commit.
        panel.updateNoValuesPlaceholderVisibility();
        panel.commit();
    }
}
