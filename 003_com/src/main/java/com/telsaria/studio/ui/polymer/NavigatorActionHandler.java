/*
 * Supplies the navigator tree's context actions by asking the owning navigator for the actions
 * that fit the clicked target. When one of those actions fires on a component wrapper item, it
 * first selects that item in the owner's tree and then hands the action to the owner.
 */
package com.telsaria.studio.ui.polymer;

import com.vaadin.event.Action;

import java.util.List;

class NavigatorActionHandler implements Action.Handler {

    /**
     * The navigator whose tree, action list and action dispatch this handler uses; it holds no
     * state of its own.
     */
    final PolymerNavigatorContent owner;

    NavigatorActionHandler(PolymerNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        List<Action> actions = owner.getTreeActions(target);
        return actions.toArray(new Action[actions.size()]);
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        // Targets that are not component wrappers are ignored, so no action runs for them.
        if (target instanceof PolymerNavigatorContent.PolymerComponentWrapper) {
            // Selecting the target first makes the tree's value match the item the action runs on.
            owner.tree.setValue(target);
            owner.doHandleAction(action, (PolymerNavigatorContent.PolymerComponentWrapper) target);
        }
    }
}
