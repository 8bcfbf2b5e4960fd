/*
 * Toolbar button that puts the selected MANUAL or EXCLUDED scripts back to NEW without asking. It
 * is enabled only when the selection is non-empty and every selected script has one of those two
 * statuses.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tabs;

import com.telsaria.studio.backend.model.DbScript;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.intellij.ui.dbupdate.ScriptsTableModel;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.util.PlatformIcons;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

class IncludeAction extends DumbAwareActionButton {

    final UpdatesTab tab;

    IncludeAction(UpdatesTab tab) {
        super(DbUpdatesBundle.message("DbScriptsManager.includeSelected"), PlatformIcons.SELECT_ALL_ICON);
        this.tab = tab;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        DbScript[] selectedScripts = ScriptsTableModel.getSelectedRows(tab.table);
        for (DbScript script : selectedScripts) {
            script.setStatus(DbScript.Status.NEW);
        }
        // Clearing the selection makes the tab's selection listener close the editor pane.
        tab.table.getSelectionModel().clearSelection();
    }

    @Override
    public boolean isEnabled() {
        DbScript[] selectedScripts = ScriptsTableModel.getSelectedRows(tab.table);
        // One NEW script in the selection is enough to disable the button.
        return selectedScripts.length > 0
                && StreamEx.of(selectedScripts).allMatch(s -> s.getStatus() == DbScript.Status.EXCLUDED || s.getStatus() == DbScript.Status.MANUAL);
    }
}
