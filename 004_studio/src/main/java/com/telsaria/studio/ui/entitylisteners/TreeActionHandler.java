/*
 * Supplies and runs the tree's context-menu commands for listener items. Package nodes get no
 * menu, and in read-only mode only Edit and Copy are offered. Running an action first selects the
 * clicked item. Edit, Copy and Remove then go ahead only when canOpenInDesigner agrees, and
 * otherwise show a tray message asking to close the designer. Source opens the code without that
 * check.
 */
package com.telsaria.studio.ui.entitylisteners;

import com.vaadin.event.Action;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
class TreeActionHandler implements Action.Handler {
    final EntityListenersNavigator owner;

    TreeActionHandler(EntityListenersNavigator owner) {
        this.owner = owner;
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        List<Action> actions = new ArrayList<>();
        // Any other target, such as a package node, gets an empty action array.
        if (target instanceof ListenerTreeItem) {
            actions.add(owner.editAction);
            actions.add(owner.copyAction);
            if (!owner.app.isReadOnlyMode()) {
                actions.add(owner.removeAction);
                actions.add(owner.sourceAction);
            }
        }
        return actions.toArray(new Action[actions.size()]);
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        if (target == null)
            return;

        // Selecting the target fires the selection listener, so the buttons match the item the
        // menu acted on.
        owner.tree.setValue(target);

        if (action.equals(owner.editAction)) {
            // Refused when the listener is no longer in the model or is the same instance already
            // open in the designer.
            if (owner.canOpenInDesigner(target)) {
                owner.openDesigner(false, target);
            } else {
                owner.app.showTrayMessage(owner.messages.getMessage("EntityListenersNavigatorContent.closeDesigner"));
            }

        } else if (action.equals(owner.copyAction)) {
            if (owner.canOpenInDesigner(target)) {
                owner.copyListener(target);
            } else {
                owner.app.showTrayMessage(owner.messages.getMessage("EntityListenersNavigatorContent.closeDesigner"));
            }

        } else if (action.equals(owner.removeAction)) {
            if (owner.canOpenInDesigner(target)) {
                owner.confirmRemove(target);
            } else {
                owner.app.showTrayMessage(owner.messages.getMessage("EntityListenersNavigatorContent.closeDesigner"));
            }

        } else if (action.equals(owner.sourceAction)) {
            owner.showInSource(target);
        }
    }
}
