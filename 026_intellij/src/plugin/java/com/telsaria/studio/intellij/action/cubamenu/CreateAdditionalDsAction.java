/*
 * Offers an action in the main menu and the data stores part of the tree that opens a dialog for a
 * new additional data store. On OK, it passes the result to DataStoreManager. It only runs once
 * the project has been parsed.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoresSection;
import com.telsaria.studio.intellij.ui.pm.datastore.AdditionalDataStoreEditorDialog;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class CreateAdditionalDsAction extends CubaProjectAction {
    @Override
    protected Consumer<Boolean> getStateApplier(@NotNull AnActionEvent e, @NotNull ActionPlace actionPlace) {
        // One flag sets both enabled and visible, so the action is hidden rather than greyed out
        // where it does not apply.
        return e.getPresentation()::setEnabledAndVisible;
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        // The main menu follows the tree selection, so from the menu the action is available only
        // while a DataStoresSection or DataStoreSection node is selected.
        return isEnabledInCubaTree(e, project);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, DataStoresSection.class,
                                                   DataStoreSection.class);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // Stops without a message unless the project has been parsed; a cancelled dialog also ends
        // without changes.
        if (checkCubaProjectParsed(e, project)) {
            AdditionalDataStoreEditorDialog dlg = new AdditionalDataStoreEditorDialog(project);
            if (dlg.showAndGet()) {
                DataStoreManager.getInstance(project).editAdditionalDataStore(dlg.getDataStore(), null);
            }
        }
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
