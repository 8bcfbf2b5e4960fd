package com.telsaria.studio.intellij.ui.dbupdate.tree;

import com.telsaria.studio.backend.model.DbScript;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.intellij.ui.dbupdate.ScriptsTableModel;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.util.PlatformIcons;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Turns excluded or manual scripts back into NEW ones. This is the reverse of ExcludeAction.
 */
class UpdateScriptsNode$IncludeAction extends DumbAwareActionButton {
    final UpdateScriptsNode node;

    UpdateScriptsNode$IncludeAction(UpdateScriptsNode node) {
        super(DbUpdatesBundle.message("DbScriptsManager.includeSelected", new Object[0]), PlatformIcons.SELECT_ALL_ICON);
        this.node = node;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        DbScript[] scripts = ScriptsTableModel.getSelectedRows(this.node.table);
        for (DbScript script : scripts) {
            script.setStatus(DbScript.Status.NEW);
        }
        // Once the selection is cleared, isEnabled returns false until rows are selected again.
        this.node.table.getSelectionModel().clearSelection();
    }

    /**
     * Enabled only when at least one row is selected and every selected script is EXCLUDED or
     * MANUAL.
     */
    @Override
    public boolean isEnabled() {
        DbScript[] scripts = ScriptsTableModel.getSelectedRows(this.node.table);
        return scripts.length > 0 && StreamEx.of(scripts).allMatch(x -> {
            return x.getStatus() == DbScript.Status.EXCLUDED || x.getStatus() == DbScript.Status.MANUAL;
        });
    }
}
