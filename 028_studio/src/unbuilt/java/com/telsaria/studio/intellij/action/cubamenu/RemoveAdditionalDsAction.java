/*
 * Deletes an additional, non-main data store after the user confirms. The store is read from the
 * DATA_STORE_ITEM key of the event's data context, and shouldHideEverywhere shows the action only
 * when exactly one non-main data store node is selected.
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
        DataStore item = CubaProjectViewPane.DATA_STORE_ITEM.getData(dataContext);

        // With no data store in the context, nothing happens.
        if (item == null) {
            return;
        }
        // The type check keeps a main store from ever being removed here, even if the action runs
        // with one in context.
        if (!(item instanceof MainDataStore)) {
            // Only the Yes answer removes the store; No or closing the dialog leaves it in place.
            boolean confirm = Messages.showYesNoDialog(project,
                    PmResourceBundle.message("RemoveAdditionalDsAction.deleteDataStore", item.getName()),
                    "Delete",
                    Messages.getQuestionIcon())
                    == Messages.YES;
            if (confirm) {
                DataStoreManager.getInstance(project).removeAdditionalDataStore(item);
                // The notification uses the name of the item just removed and is shown after
                // removeAdditionalDataStore returns.
                CubaNotificationsManager.showNotification(
                        PmResourceBundle.message("RemoveAdditionalDsAction.dataStoreWasDeleted", item.getName())
                );
            }
        }
    }

    /**
     * Hidden when the selection holds anything other than one item, when no DataStoreSection is
     * selected, or when the selected data store node is the main one. A null SELECTED_ITEMS skips
     * the count test; for example, two selected nodes give a length of 2 and hide the action.
     */
    @Override
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        Object[] selectedItems = e.getData(PlatformDataKeys.SELECTED_ITEMS);
        return (selectedItems != null && selectedItems.length != 1) ||
                !CubaActionUtil.isOneOfNodesSelected(e, DataStoreSection.class) ||
                CubaActionUtil.checkSpecifySelectedNodes(e, DataStoreSection.class, DataStoreSection::isMain);
    }
}
