/*
 * Deletes the entry at the table's selected row from the enum model, then notifies the table
 * model, refreshes the placeholder and commits. The action is enabled only while a row is
 * selected, and the Delete shortcut is bound to the values table.
 */
package com.telsaria.studio.intellij.ui.enumeration;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;

import org.jetbrains.annotations.NotNull;

class RemoveValueAction extends AnAction {

    final EnumDesignerPanel panel;

    RemoveValueAction(EnumDesignerPanel panel) {
        super(null, "Remove Value", AllIcons.General.Remove);
        this.panel = panel;
        registerCustomShortcutSet(CommonShortcuts.getDelete(), panel.valuesTable);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // JTable reports -1 when no row is selected.
        e.getPresentation().setEnabled(panel.valuesTable.getSelectedRow() != -1);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        panel.enumModel.getValues().remove(panel.valuesTable.getSelectedRow());
        // The selected index is read again after removal from the model but before the table
        // learns of the deletion.
        panel.tableModel.fireTableRowsDeleted(panel.valuesTable.getSelectedRow(), panel.valuesTable.getSelectedRow());
        if (panel.enumModel.getValues().isEmpty()) {
            panel.tablePanel.requestFocus();
        }
        panel.updateNoValuesPlaceholderVisibility();
        panel.commit();
    }
}
