/*
 * Runs a navigator action on the entity selected in the owner's tree. The selection is read at
 * click time, so one listener serves whatever entity is selected when the button is pressed.
 */
package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.backend.plugin.ep.EntitiesNavigatorAction;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.vaadin.ui.Button;

class EntityActionListener implements Button.ClickListener {
    final EntitiesNavigatorAction action;
    final DataModelNavigatorContent owner;

    EntityActionListener(DataModelNavigatorContent owner, EntitiesNavigatorAction action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Object selectedItem = owner.tree.getValue();
        // The action runs only when an entity wrapper is selected; any other selection, or none,
        // leaves the action unrun.
        if (selectedItem instanceof DataModelNavigatorContent.EntityWrapper) {
            Entity entity = ((DataModelNavigatorContent.EntityWrapper) selectedItem).getEntity();
            action.actionPerformed(entity);
        }
    }
}
