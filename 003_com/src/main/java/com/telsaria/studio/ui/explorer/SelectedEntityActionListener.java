/*
 * Button handler that runs a plug-in navigator action on the entity currently selected in the
 * navigator tree.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.backend.plugin.ep.EntitiesNavigatorAction;
import com.telsaria.studio.common.model.Entity;
import com.vaadin.ui.Button;

public class SelectedEntityActionListener implements Button.ClickListener {
    final EntitiesNavigatorAction action;
    final DataModelNavigatorContent navigator;

    public SelectedEntityActionListener(DataModelNavigatorContent navigator, EntitiesNavigatorAction action) {
        this.navigator = navigator;
        this.action = action;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        // The tree value is the selected node. instanceof is false for null and for any node that
        // is not an EntityWrapper, so the action runs only for a selected entity and other clicks
        // are ignored.
        Object item = navigator.tree.getValue();
        if (item instanceof DataModelNavigatorContent.EntityWrapper) {
            Entity entity = ((DataModelNavigatorContent.EntityWrapper) item).getEntity();
            action.actionPerformed(entity);
        }
    }
}
