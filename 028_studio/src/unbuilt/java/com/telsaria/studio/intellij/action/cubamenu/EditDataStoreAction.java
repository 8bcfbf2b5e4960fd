/*
 * Edits the data store chosen in the CUBA project tree. The store is read from the tree's data
 * context; the main store opens its own properties dialog, while any other store is looked up by
 * name in the project, edited in DataStoreEditor and handed to the data store manager together
 * with a clone made before editing. customUpdate decides when the action is shown and enabled.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPane;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.pm.DataStoreEditor;
import com.telsaria.studio.intellij.ui.pm.MainDataStorePropertiesDialog;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class EditDataStoreAction extends CubaProjectAction {

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        DataContext dataContext = e.getDataContext();

        DataStore selectedDataStore = CubaProjectViewPane.DATA_STORE_ITEM.getData(dataContext);
        // With no store in the data context the action ends without opening any dialog.
        if (selectedDataStore == null) {
            return;
        }

        if (selectedDataStore instanceof MainDataStore) {
            new MainDataStorePropertiesDialog(project).show();
        } else {
            StudioProject studioProject = StudioProject.getInstance(project);

            // The instance held in the project's list is preferred over the tree's when the names
            // match; if none matches, the selected instance itself is edited.
            DataStore originalDataStore = studioProject.getDataStores().stream()
                                                       .filter(dataStore -> Objects.equals(dataStore.getName(), selectedDataStore.getName()))
                                                       .findFirst()
                                                       .orElse(selectedDataStore);

            // Cloned before the editor opens, so the pre-edit state can go to
            // editAdditionalDataStore as the second argument next to the edited store.
            DataStore initialDataStore = originalDataStore.clone();

            DataStoreEditor dataStoreEditor = new DataStoreEditor(project, studioProject, originalDataStore);
            dataStoreEditor.show();

            if (dataStoreEditor.isOK()) {
                DataStore dataStore = dataStoreEditor.getDataStore();
                DataStoreManager.getInstance(project).editAdditionalDataStore(dataStore, initialDataStore);
            }
        }
    }

    @Override
    protected boolean customUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        // On the welcome screen only enablement is set, false while a sync is running; visibility
        // is left as it was.
        if (CubaActionUtil.getActionPlace(e) == ActionPlace.CUBA_WELCOME_SCREEN) {
            e.getPresentation().setEnabled(!StudioProject.getInstance(project).isSyncInProgress());
            return true;
        }

        Object[] selected = e.getData(PlatformDataKeys.SELECTED_ITEMS);

        // Visible only for a single selection, or when the selected-items key yields null, and
        // only on a data-store node; selecting two stores, for example, hides it.
        boolean forArtifactEntries = (selected == null || selected.length == 1)
                && CubaActionUtil.isOneOfNodesSelected(e, DataStoreSection.class);

        e.getPresentation().setVisible(forArtifactEntries);

        // Enablement is set apart from visibility and is false during a project sync in both
        // branches.
        e.getPresentation().setEnabled(!StudioProject.getInstance(project).isSyncInProgress());
        return true;
    }
}
