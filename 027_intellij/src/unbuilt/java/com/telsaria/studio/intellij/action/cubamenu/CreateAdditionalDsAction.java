/*
 * Lets the user create an additional data store through a dialog and, once the dialog is
 * confirmed, hands the result to the data store manager. The main menu and the CUBA tree use the
 * same selection test, and the action is never offered in the project tree.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoresSection;
import com.telsaria.studio.intellij.ui.pm.datastore.AdditionalDataStoreEditorDialog;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class CreateAdditionalDsAction extends CubaProjectAction {

    @Override
    protected Consumer<Boolean> getStateApplier(@NotNull AnActionEvent e, @NotNull ActionPlace actionPlace) {
        // Enabled and visible are switched together, so when the check fails the action is hidden
        // rather than greyed out.
        return e.getPresentation()::setEnabledAndVisible;
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        // The main menu reuses the tree test, so the action only applies while a data stores
        // section or a data store section node is selected.
        return isEnabledInCubaTree(e, project);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, DataStoresSection.class, DataStoreSection.class);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        AdditionalDataStoreEditorDialog dialog = new AdditionalDataStoreEditorDialog(project);
        // showAndGet returns true only when the dialog is confirmed, so cancelling leaves the
        // project unchanged.
        if (dialog.showAndGet()) {
            DataStore dataStore = dialog.getDataStore();

            // Null is passed as the prior state here, while EditDataStoreAction passes a clone of
            // the store taken before editing.
            DataStoreManager.getInstance(project)
                    .editAdditionalDataStore(dataStore, null);
        }
    }
}
