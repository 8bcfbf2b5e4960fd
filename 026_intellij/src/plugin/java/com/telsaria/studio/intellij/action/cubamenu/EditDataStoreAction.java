/*
 * An IDE action that opens an editor dialog for the data store chosen in the project tree.
 * doActionPerformed reads the store from the event's data context, checks that the project has
 * been parsed, then calls the public static showDataStoreEditor. The main store opens in a
 * properties dialog. Any other store is first matched by name against the project's stores, then
 * edited in a separate dialog, and on OK is passed to DataStoreManager along with a pre-edit copy.
 * customUpdate decides visibility and enablement.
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
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;

import java.util.Objects;
import java.util.Optional;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class EditDataStoreAction extends CubaProjectAction {
    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        DataContext dataContext = e.getDataContext();

        // Without a data store item in the context the action does nothing, and the parse check is
        // skipped.
        DataStore dataStore = CubaProjectViewPane.DATA_STORE_ITEM.getData(dataContext);
        if (dataStore == null) {
            return;
        }
        if (!checkCubaProjectParsed(e, project)) {
            return;
        }

        showDataStoreEditor(project, dataStore);
    }

    public static void showDataStoreEditor(@NotNull Project project, DataStore dataStore) {
        UnsupportedDataStoreNotification storeNotification = UnsupportedDataStoreNotification.getInstance(project);
        if (dataStore instanceof MainDataStore) {
            // If the database type is not accepted, no dialog opens here.
            if (storeNotification.isValidDbType((MainDataStore) dataStore)) {
                new MainDataStorePropertiesDialog(project, (MainDataStore) dataStore, false).show();
            }
        } else {
            // Uses the project's own store with the same name when there is one, and otherwise
            // falls back to the object that was passed in; Objects.equals also matches two null
            // names.
            Optional<DataStore> dataStoreOpt = StreamEx.of(StudioProject.getInstance(project).getDataStores())
                                                       .findFirst(originStore -> Objects.equals(originStore.getName(), dataStore.getName()));
            DataStore origin = dataStoreOpt.orElse(dataStore);

            if (origin instanceof RdbmsStore) {
                if (!storeNotification.isValidDbType((RdbmsStore) origin)) {
                    return;
                }
            }

            // The clone is taken before the dialog opens, so the manager gets the store's earlier
            // state alongside the dialog's result.
            DataStore editableOrigin = origin.clone();
            AdditionalDataStoreEditorDialog dialog = new AdditionalDataStoreEditorDialog(project, origin);
            // showAndGet is true only when the dialog is confirmed; on cancel nothing is passed
            // on.
            if (dialog.showAndGet()) {
                DataStoreManager.getInstance(project).editAdditionalDataStore(dialog.getDataStore(), editableOrigin);
            }
        }
    }

    @Override
    protected boolean customUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        // On the welcome screen only enablement is set, and visibility is left as it is.
        if (CubaActionUtil.getActionPlace(e) == ActionPlace.CUBA_WELCOME_SCREEN) {
            e.getPresentation().setEnabled(!StudioProject.getInstance(project).isSyncInProgress());
            return true;
        }

        Object[] dataStoresNodes = e.getData(PlatformDataKeys.SELECTED_ITEMS);
        // A null selection array counts as a single item, so selecting two nodes hides the action
        // even if one of them is a DataStoreSection.
        boolean enabled = (dataStoresNodes == null || dataStoresNodes.length == 1) &&
                CubaActionUtil.isOneOfNodesSelected(e, DataStoreSection.class);
        e.getPresentation().setVisible(enabled);
        // While a sync runs, a visible action stays disabled.
        e.getPresentation().setEnabled(!StudioProject.getInstance(project).isSyncInProgress());
        return true;
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
