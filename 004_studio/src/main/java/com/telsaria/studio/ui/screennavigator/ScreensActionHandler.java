/*
 * Builds the context menu for screen tree items and sends the chosen action back to the navigator.
 * Which actions appear depends on the item type and on read-only mode. handleAction first selects
 * the clicked item in the tree, then routes each action to a single navigator method.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.common.model.Module;
import com.vaadin.event.Action;

import java.util.ArrayList;
import java.util.List;

class ScreensActionHandler implements Action.Handler {
    final ScreensNavigator owner;

    ScreensActionHandler(ScreensNavigator owner) {
        this.owner = owner;
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        List<Action> actions = new ArrayList<>();
        boolean isMessages = target instanceof MessagesNode;
        if (target instanceof ScreenNode || isMessages) {
            actions.add(owner.editAction);
            if (!owner.app.isReadOnlyMode() && !isMessages) {
                actions.add(owner.removeAction);
            }
        }
        if (!owner.app.isReadOnlyMode() &&
                ((target instanceof ScreenNode) || (target instanceof Module) || isMessages)) {
            actions.add(owner.settingsAction);
        }
        if (target instanceof ScreenNode) {
            actions.add(owner.goEntityAction);
            // Index 1 puts Copy right after Edit, which is always first for a screen node.
            // Example: a screen in edit mode gives Edit, Copy, Remove, Settings, Go to entity; in
            // read-only mode it gives Edit, Copy, Go to entity.
            actions.add(1, owner.copyAction);
        }
        return actions.toArray(new Action[actions.size()]);
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        // A menu opened on empty tree space has no target, so there is nothing to act on.
        if (target == null) return;
        owner.screensTree.setValue(target);
        if (action.equals(owner.editAction)) {
            // Edit is ignored when the item is the one already open in the active designer, or
            // when it is a screen with a broken ancestor.
            if (owner.canEditItem(target)) {
                if (target instanceof ScreenNode) {
                    owner.openItem(false, target);
                } else if (target instanceof MessagesNode) {
                    owner.openFileItem(target);
                }
            }
        } else if (action.equals(owner.copyAction)) {
            owner.copyScreen(target);
        } else if (action.equals(owner.removeAction)) {
            if (owner.canEditItem(target)) {
                owner.confirmRemove(target);
            } else {
                // When canEditItem refuses, for example because the screen is open in the active
                // designer, only a tray message appears and no confirmation is shown.
                owner.app.showTrayMessage(owner.messages.getMessage("ScreensNavigatorContent.closeDesigner"));
            }
        } else if (action.equals(owner.settingsAction)) {
            owner.openInEditor(target);
        } else if (action.equals(owner.goEntityAction)) {
            owner.showEntity(target);
        }
    }
}
