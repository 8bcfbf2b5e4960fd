/*
 * Context-menu handler for single tree items: the owner decides the actions for each target, and
 * running one first makes the clicked item the selection before delegating.
 */
package com.telsaria.studio.ui;

import com.vaadin.event.Action;

import java.util.List;

/**
 * Context actions for the tree items.
 */
class TreeActionHandler implements Action.Handler {
    final AbstractNavigatorContent owner;

    TreeActionHandler(AbstractNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        List<Action> actions = owner.getTreeActions(target);
        return actions.toArray(new Action[actions.size()]);
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        // Clicks on empty tree space carry no target and do nothing.
        if (target == null) {
            return;
        }
        // select the clicked item before performing the action
        owner.tree.setValue(target);
        owner.doHandleAction(action, target);
    }
}
