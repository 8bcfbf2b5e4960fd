/*
 * Supplies the tree's context-menu actions and dispatches them to the navigator. Service entries
 * get Edit and Copy, plus Remove and Open-in-IDE outside read-only mode; packages get no actions.
 * Edit, Copy and Remove are refused with a tray message when the service is already open in the
 * designer.
 */
package com.telsaria.studio.ui.service;

import com.vaadin.event.Action;

import java.util.ArrayList;
import java.util.List;

class TreeActionHandler implements Action.Handler {

	final ServicesNavigator owner;
	
    TreeActionHandler(ServicesNavigator owner) {
        this.owner = owner;
    }

	@Override
	public Action[] getActions(Object target, Object sender) {
        List<Action> actions = new ArrayList<>();
        if (target instanceof ServiceItem) {
            actions.add(owner.openAction);
            actions.add(owner.designAction);
            if (!owner.app.isReadOnlyMode())
                actions.add(owner.removeAction);
        }
        if (!owner.app.isReadOnlyMode() && target instanceof ServiceItem)
           actions.add(owner.settingsAction);
        return actions.toArray(new Action[actions.size()]);
	}

	@Override
	public void handleAction(Action action, Object sender, Object target) {
        if (target == null) return;

        // The clicked entry becomes the selection first, so button states and the following calls
        // see the same target.
        owner.servicesTree.setValue(target);

        if (action.equals(owner.openAction)) {
            if (owner.canEdit(target))
                owner.editOrCreate(false, target);
            else
                owner.app.showTrayMessage(owner.messages.getMessage("ServicesNavigatorContent.closeDesigner"));
        }
        else if (action.equals(owner.designAction)) {
            if (owner.canEdit(target))
                owner.copyService(target);
            else
                owner.app.showTrayMessage(owner.messages.getMessage("ServicesNavigatorContent.closeDesigner"));
        }
        else if (action.equals(owner.removeAction)) {
            if (owner.canEdit(target))
                owner.confirmRemove(target);
            else
                owner.app.showTrayMessage(owner.messages.getMessage("ServicesNavigatorContent.closeDesigner"));

        }
        else if (action.equals(owner.settingsAction)) {
            // Open-in-IDE runs even for the service shown in the designer, where
            // openInterfaceDesigner may open its bean class instead.
            owner.openInterfaceDesigner(target);
        }
	}
    
}
