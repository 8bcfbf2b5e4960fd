package com.telsaria.studio.intellij.ui.dbupdate.tree;

import com.telsaria.studio.backend.model.DbScript;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.intellij.ui.dbupdate.ExcludeScriptDialog;
import com.telsaria.studio.intellij.ui.dbupdate.ScriptsTableModel;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.util.PlatformIcons;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Sets the selected scripts to MANUAL or EXCLUDED, depending on which exit code the dialog
 * returns.
 */
class UpdateScriptsNode$ExcludeAction extends DumbAwareActionButton {
    final UpdateScriptsNode node;

    UpdateScriptsNode$ExcludeAction(UpdateScriptsNode node) {
        super(DbUpdatesBundle.message("DbScriptsManager.excludeScript", new Object[0]), PlatformIcons.UNSELECT_ALL_ICON);
        this.node = node;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        ExcludeScriptDialog excludeScriptDialog = new ExcludeScriptDialog(this.node.project);
        // The selection is read before the modal dialog opens, so the status applies to the rows
        // selected when the button was clicked.
        DbScript[] scripts = ScriptsTableModel.getSelectedRows(this.node.table);
        // Exit code 2 marks the selection MANUAL and 3 marks it EXCLUDED. Any other code leaves
        // both the statuses and the selection untouched.
        switch (excludeScriptDialog.showAndGetExitCode()) {
            case 2:
                for (DbScript dbScript : scripts) {
                    dbScript.setStatus(DbScript.Status.MANUAL);
                }
                // Clearing the selection also disables this action until new rows are picked.
                this.node.table.getSelectionModel().clearSelection();
                return;
            case 3:
                for (DbScript dbScript : scripts) {
                    dbScript.setStatus(DbScript.Status.EXCLUDED);
                }
                this.node.table.getSelectionModel().clearSelection();
                return;
            default:
                return;
        }
    }

    /**
     * Disabled for an empty selection, or when any selected script is not NEW.
     */
    @Override
    public boolean isEnabled() {
        DbScript[] scripts = ScriptsTableModel.getSelectedRows(this.node.table);
        return scripts.length > 0 && StreamEx.of(scripts).allMatch(x -> {
            return x.getStatus() == DbScript.Status.NEW;
        });
    }
}
