/*
 * Supplies and runs the tree's context-menu actions. getActions builds the menu from the
 * right-clicked id: an enum leaf gets edit and copy, plus remove and details outside read-only
 * mode, while package nodes and empty space get no actions. handleAction first selects the target
 * in the tree and then forwards the action to the navigator. For edit, copy and remove it checks
 * isOpenable first, so the enum already open in the designer only produces a tray message.
 */
package com.telsaria.studio.ui.enums;

import com.vaadin.event.Action;

import java.util.ArrayList;
import java.util.List;

class EnumActionHandler implements Action.Handler {
    final EnumsNavigator navigator;

    EnumActionHandler(EnumsNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        List<Action> actions = new ArrayList<>();
        if (target instanceof EnumItem) {
            actions.add(navigator.editAction);
            actions.add(navigator.copyAction);
            if (!navigator.app.isReadOnlyMode())
                actions.add(navigator.removeAction);
        }
        if (!navigator.app.isReadOnlyMode() && target instanceof EnumItem) {
            actions.add(navigator.detailsAction);
        }
        return actions.toArray(new Action[actions.size()]);
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        // A right-click on empty space has no target, so nothing is selected and no action runs.
        if (target == null) return;

        navigator.tree.setValue(target);

        if (action.equals(navigator.editAction)) {
            if (navigator.isOpenable(target)) {

                navigator.openEditor(false, target);

            } else {
                navigator.app.showTrayMessage(navigator.messages.getMessage("EnumsNavigatorContent.closeDesigner"));
            }
        } else if (action.equals(navigator.copyAction)) {
            if (navigator.isOpenable(target)) {

                navigator.copyEnum(target);

            } else {
                navigator.app.showTrayMessage(navigator.messages.getMessage("EnumsNavigatorContent.closeDesigner"));
            }

        } else if (action.equals(navigator.removeAction)) {
            if (navigator.isOpenable(target)) {

                navigator.confirmRemove(target);

            } else {
                navigator.app.showTrayMessage(navigator.messages.getMessage("EnumsNavigatorContent.closeDesigner"));
            }
        } else if (action.equals(navigator.detailsAction)) {
            // Details skips the isOpenable check, so it also works for the enum that is open in
            // the designer.
            navigator.showDetails(target);
        }
    }
}
