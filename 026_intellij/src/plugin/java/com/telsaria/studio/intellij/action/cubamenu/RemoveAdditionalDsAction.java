/*
 * Deletes an additional (non-main) data store picked in the project tree after the user confirms
 * it. The action hides itself unless exactly one data-store node is selected and that node passes
 * the main-store check. When run, it reads the store from the event's data context, asks a yes/no
 * question, then asks the project's data store manager to remove the store and shows a
 * notification.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPane;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import org.jetbrains.annotations.NotNull;

public class RemoveAdditionalDsAction extends CubaProjectAction {

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        DataContext dataContext = e.getDataContext();
        DataStore dataStore = CubaProjectViewPane.DATA_STORE_ITEM.getData(dataContext);
        // No store in the data context means there is nothing to delete, so the action ends
        // quietly.
        if (dataStore == null)
            return;

        // The main store is never deleted here, even if visibility checks let the action run.
        if (!(dataStore instanceof MainDataStore)) {
            int i = Messages.showYesNoDialog(project,
                    PmResourceBundle.message("RemoveAdditionalDsAction.deleteDataStore", dataStore.getName()),
                    "Delete", Messages.getQuestionIcon());
            // The store is removed and the notification shown only on an explicit Yes; any other
            // answer changes nothing.
            if (i == Messages.YES) {
                DataStoreManager.getInstance(project).removeAdditionalDataStore(dataStore);
                CubaNotificationsManager.showNotification(PmResourceBundle.message("RemoveAdditionalDsAction.dataStoreWasDeleted", dataStore.getName()), project);
            }
        }
    }

    @Override
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project p) {
        Object[] selectedItems = e.getData(PlatformDataKeys.SELECTED_ITEMS);
        // Hidden when the platform reports a selection of more or fewer than one item, when no
        // DataStoreSection node is selected, or when the helper's isMain check on the selected
        // sections returns true.
        return ((selectedItems != null) && (selectedItems.length != 1)) ||
                (!CubaActionUtil.isOneOfNodesSelected(e, DataStoreSection.class)) ||
                CubaActionUtil.checkSpecifySelectedNodes(e, DataStoreSection.class, DataStoreSection::isMain);
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // Visibility is computed on the UI thread.
        return ActionUpdateThread.EDT;
    }
}
