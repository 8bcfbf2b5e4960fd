/*
 * Toolbar button that moves the selected scripts out of the NEW status. The exit code of
 * ExcludeScriptDialog decides whether they become MANUAL or EXCLUDED. The button is enabled only
 * while the selection is non-empty and every selected script is NEW. It reads the owning tab's
 * project and table fields.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tabs;

import com.telsaria.studio.backend.model.DbScript;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.intellij.ui.dbupdate.ExcludeScriptDialog;
import com.telsaria.studio.intellij.ui.dbupdate.ScriptsTableModel;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.util.PlatformIcons;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

class ExcludeAction extends DumbAwareActionButton {

    final UpdatesTab tab;

    ExcludeAction(UpdatesTab tab) {
        super(DbUpdatesBundle.message("DbScriptsManager.excludeScript"), PlatformIcons.UNSELECT_ALL_ICON);
        this.tab = tab;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        ExcludeScriptDialog dialog = new ExcludeScriptDialog(tab.project);
        // The selection is captured before the modal dialog is shown, and those rows are the ones
        // changed.
        DbScript[] selectedScripts = ScriptsTableModel.getSelectedRows(tab.table);
        // exit codes of the dialog: 2 marks as manual, 3 marks as excluded
        switch (dialog.showAndGetExitCode()) {
            case 2:
                for (DbScript script : selectedScripts) {
                    script.setStatus(DbScript.Status.MANUAL);
                }
                // Clearing the selection also fires the tab's selection listener, which removes
                // the editor pane.
                tab.table.getSelectionModel().clearSelection();
                break;
            case 3:
                for (DbScript script : selectedScripts) {
                    script.setStatus(DbScript.Status.EXCLUDED);
                }
                tab.table.getSelectionModel().clearSelection();
                break;
            // Any other exit code, for example a cancel, leaves every status unchanged.
            default:
        }
    }

    @Override
    public boolean isEnabled() {
        DbScript[] selectedScripts = ScriptsTableModel.getSelectedRows(tab.table);
        // A mixed selection, such as one NEW and one APPLIED script, disables the button.
        return selectedScripts.length > 0
                && StreamEx.of(selectedScripts).allMatch(s -> s.getStatus() == DbScript.Status.NEW);
    }
}
