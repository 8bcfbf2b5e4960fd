/*
 * Edits the data store attached to the selected tree item. A main data store opens the main
 * properties dialog only if its database type passes validation. Any other store is first looked
 * up by name in the project model and validated if it is relational. It is then cloned as a
 * snapshot and edited in the additional data store dialog, and both the result and the snapshot go
 * to the data store manager. Visibility depends on the selection, and enablement is turned off
 * while a sync is running.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.UnsupportedDataStoreNotification;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPane;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.pm.datastore.AdditionalDataStoreEditorDialog;
import com.telsaria.studio.intellij.ui.pm.datastore.MainDataStorePropertiesDialog;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;

import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class EditDataStoreAction extends CubaProjectAction {

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        DataContext context = e.getDataContext();
        DataStore dataStore = CubaProjectViewPane.DATA_STORE_ITEM.getData(context);
        // With no data store in the context there is nothing to edit, so the action returns
        // without any message.
        if (dataStore == null)
            return;
        UnsupportedDataStoreNotification notification = UnsupportedDataStoreNotification.getInstance(project);
        if (dataStore instanceof MainDataStore) {
            // For the main store, nothing is sent to the manager from here; an unsupported
            // database type simply skips the dialog.
            if (notification.isValidDbType((MainDataStore)dataStore))
                new MainDataStorePropertiesDialog(project, (MainDataStore) dataStore, false).show();
        } else {
            // The project model's store with the same name is preferred over the tree item's copy;
            // Objects.equals is used, so a null name matches only another null name.
            StudioProject cubaProject = StudioProject.getInstance(project);
            //Data store could be not loaded yet. We use original one if it could not be found by its name
            DataStore froremCubaProjectDataStore = StreamEx.of(cubaProject.getDataStores())
                    .findFirst(ds -> Objects.equals(ds.getName(), dataStore.getName()))
                    .orElse(dataStore);

            // Only relational stores are checked for a supported database type; other kinds of
            // store go straight to the dialog.
            if (froremCubaProjectDataStore instanceof RdbmsStore &&
                    !notification.isValidDbType((RdbmsStore) froremCubaProjectDataStore)) {
                return;
            }

            // The clone is taken before the dialog can change the store, so the manager receives
            // both the edited result and the unchanged prior state.
            DataStore original = froremCubaProjectDataStore.clone();
            AdditionalDataStoreEditorDialog dialog = new AdditionalDataStoreEditorDialog(project, froremCubaProjectDataStore);

            // Cancelling the dialog skips the manager call, so nothing is changed.
            if (dialog.showAndGet()) {
                DataStore resultStore = dialog.getDataStore();
                DataStoreManager.getInstance(project)
                        .editAdditionalDataStore(resultStore, original);
            }
        }
    }

    @Override
    protected boolean customUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        // On the welcome screen the selection check is skipped; only enablement is set, and
        // visibility is left as it was.
        if (CubaActionUtil.getActionPlace(e) == ActionPlace.CUBA_WELCOME_SCREEN) {
            // Disable the action while synchronization is in progress
            e.getPresentation().setEnabled(!StudioProject.getInstance(project).isSyncInProgress());
            return true;
        }
        Object[] selectedItems = e.getData(PlatformDataKeys.SELECTED_ITEMS);
        // A null selection array is accepted; otherwise exactly one item must be selected and the
        // utility must report a data store node, so a multi-selection hides the action.
        boolean visibility = (selectedItems == null || selectedItems.length == 1)
                && CubaActionUtil.isOneOfNodesSelected(e, DataStoreSection.class);
        e.getPresentation().setVisible(visibility);
        // Disable the action while synchronization is in progress
        e.getPresentation().setEnabled(!StudioProject.getInstance(project).isSyncInProgress());
        return true;
    }
}
