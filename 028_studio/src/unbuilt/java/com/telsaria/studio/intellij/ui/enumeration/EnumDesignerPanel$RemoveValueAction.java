/*
 * Toolbar action that deletes the selected enum value, reports the row removal, shows the
 * placeholder once the list is empty and commits. It is bound to the keymap's "SafeDelete"
 * shortcuts and is enabled only while a row is selected.
 */
package com.telsaria.studio.intellij.ui.enumeration;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

class RemoveValueAction extends AnAction {

    final EnumDesignerPanel panel;

    RemoveValueAction(EnumDesignerPanel panel) {
        super(null, "Remove Value", AllIcons.General.Remove);
        this.panel = panel;

        panel.registerShortcut(this, "SafeDelete");
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabled(panel.valuesTable.getSelectedRow() != -1);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Remove value
        panel.enumModel.getValues().remove(panel.valuesTable.getSelectedRow());

        // Notify the table about the removed row
        panel.tableModel.fireTableRowsDeleted(panel.valuesTable.getSelectedRow(), panel.valuesTable.getSelectedRow());

        // If there no values focus on the tablePanel
        if (panel.enumModel.getValues().isEmpty()) {
            // The table is about to be replaced by the placeholder, so focus goes to the focusable
            // table panel, which stays on screen.
            panel.tablePanel.requestFocus();
        }

        panel.updateNoValuesPlaceholderVisibility();
        panel.commit();
    }
}
