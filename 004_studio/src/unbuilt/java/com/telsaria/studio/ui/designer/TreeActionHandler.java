/*
 * Builds the context menu for a tree row and sends the chosen action back to the navigator.
 * getActions chooses actions by item kind and by read-only mode. handleAction first selects the
 * clicked row, then matches the action by equality against the navigator's action fields. Edit,
 * new and delete run only on items the navigator reports as editable.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.screen.ControllerUtils;
import com.telsaria.studio.common.model.Entity;
import com.vaadin.event.Action;

import java.util.ArrayList;
import java.util.List;

class TreeActionHandler implements Action.Handler {
    final EntitiesNavigatorContent designer;

    TreeActionHandler(EntitiesNavigatorContent designer) {
        this.designer = designer;
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        // For an entity in normal mode the final order is edit, new, delete, ide, newView,
        // goEditor, goBrowser, createListener (when supported), createScreens.
        List<Action> actions = new ArrayList<>();
        boolean isView = target instanceof ViewHolder;
        boolean isEntity = target instanceof MetaClassHolder;
        boolean isPath = target instanceof PathHolder;
        if (isEntity || isView || isPath) {
            actions.add(designer.editAction);
            // Path rows can be edited but never deleted; in read-only mode no row gets delete,
            // ide, createScreens or new.
            if (!designer.app.isReadOnlyMode() && !isPath) {
                actions.add(designer.deleteAction);
            }
        }
        if (!designer.app.isReadOnlyMode() && (isEntity || isView || isPath)) {
            actions.add(designer.ideAction);
        }
        if (isEntity) {
            actions.add(designer.newViewAction);
            actions.add(designer.goEditorAction);
            actions.add(designer.goBrowserAction);
            if (EntityUtils.supportsListeners(((MetaClassHolder) target).getMetaClass())) {
                actions.add(designer.createListenerAction);
            }
        }
        if (!designer.app.isReadOnlyMode() && (isEntity || isView)) {
            actions.add(designer.createScreensAction);
            // Inserted at index 1 so it follows edit; edit is always added first for entities and
            // views, so the index is valid.
            actions.add(1,designer.newAction);
        }
        Action[] actionsArray = new Action[actions.size()];
        return actions.toArray(actionsArray);
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        // A menu opened without a target row does nothing.
        if (target == null) return;
        // The row is selected first because some branches, such as newViewAction, read the tree's
        // value rather than the target.
        designer.entityTree.setValue(target);
        if (action.equals(designer.editAction)) {
            if (designer.isEditable(target)) {
                if (target instanceof MetaClassHolder) {
                    designer.showEntityDialog(false, target);
                } else if (target instanceof ViewHolder) {
                    designer.showViewDialog(false, target);
                } else if (target instanceof PathHolder) {
                    designer.editPathItem(target);
                }
            }
        } else if (action.equals(designer.newAction)) {
            if (designer.isEditable(target)) {
                if (target instanceof MetaClassHolder) {
                    designer.copyEntity();
                } else if (target instanceof ViewHolder) {
                    designer.copyView();
                }
            }
        } else if (action.equals(designer.deleteAction)) {
            if (designer.isEditable(target)) {
                designer.removeSelected(target);
            }
        } else if (action.equals(designer.ideAction)) {
            // ideAction runs without the editability check that edit, new and delete apply.
            designer.renameSelected(target);
        } else if (action.equals(designer.goEditorAction)) {
            // The cast relies on getActions offering goEditor and goBrowser only for entity rows.
            Entity entity = ((MetaClassHolder) target).getMetaClass();
            designer.showScreens(ControllerUtils.findEditorScreens(designer.project.getScreens(), entity));
        } else if (action.equals(designer.goBrowserAction)) {
            Entity entity = ((MetaClassHolder) target).getMetaClass();
            designer.showScreens(ControllerUtils.findBrowserScreens(designer.project.getScreens(), entity));
        } else if (action.equals(designer.newViewAction)) {
            designer.showViewDialog(true,designer.entityTree.getValue());
        } else if (action.equals(designer.createScreensAction)) {
            designer.editSelected();
        } else if(action.equals(designer.createListenerAction)) {
            designer.createEntityListener();
        }
    }
}
