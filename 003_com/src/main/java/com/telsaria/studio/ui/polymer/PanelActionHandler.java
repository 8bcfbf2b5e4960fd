/*
 * Offers the same three actions (edit, remove, IDE) for every target. When one fires, it runs
 * against the owner tree's current selection rather than the event target, and it does nothing
 * unless that selection is a component wrapper.
 */
package com.telsaria.studio.ui.polymer;

import com.vaadin.event.Action;

class PanelActionHandler implements Action.Handler {

    final PolymerNavigatorContent owner;

    PanelActionHandler(PolymerNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        return new Action[]{owner.editAction, owner.removeAction, owner.ideAction};
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        if (owner.tree.getValue() instanceof PolymerNavigatorContent.PolymerComponentWrapper)
            owner.doHandleAction(action, (PolymerNavigatorContent.PolymerComponentWrapper) owner.tree.getValue());
    }
}
