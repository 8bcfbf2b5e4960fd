/*
 * Adds an extra data store from the CUBA tree or main menu: the action appears only while a
 * data-store section node is selected, and running it opens an empty data store editor and passes
 * the confirmed store to the data store manager.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoresSection;
import com.telsaria.studio.intellij.ui.pm.DataStoreEditor;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class CreateAdditionalDsAction extends CubaProjectAction {

    @Override
    protected Consumer<Boolean> getStateApplier(@NotNull AnActionEvent event, @NotNull ActionPlace actionPlace) {
        // The consumer sets enabled and visible from one boolean, so a false result hides the
        // action instead of greying it out.
        return event.getPresentation()::setEnabledAndVisible;
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        // The main menu reuses the tree rule, so it also requires a data-store node to be
        // selected.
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
        StudioProject studioProject = StudioProject.getInstance(project);
        // A null third argument opens the editor without an existing store; EditDataStoreAction
        // passes the store being edited here.
        DataStoreEditor dataStoreEditor = new DataStoreEditor(project, studioProject, null);
        dataStoreEditor.show();

        if (dataStoreEditor.isOK()) {
            DataStore dataStore = dataStoreEditor.getDataStore();
            // The second argument is null because nothing existed before; EditDataStoreAction
            // passes a clone taken before its dialog opened.
            DataStoreManager.getInstance(project).editAdditionalDataStore(dataStore, null);
        }
    }
}
