/*
 * Panel-level handler that always offers the edit, remove and IDE shortcuts and runs them on the
 * tree's current selection, ignoring the target passed in.
 */
package com.telsaria.studio.ui;

import com.vaadin.event.Action;

/**
 * Actions for the tree panel.
 */
class NavigatorActionHandler implements Action.Handler {
    final AbstractNavigatorContent owner;

    NavigatorActionHandler(AbstractNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        return new Action[] {owner.editAction, owner.removeAction, owner.ideAction};
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        owner.doHandleAction(action, owner.tree.getValue());
    }
}
