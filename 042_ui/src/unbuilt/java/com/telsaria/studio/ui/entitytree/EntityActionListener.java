package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.backend.plugin.ep.EntitiesNavigatorAction;
import com.telsaria.studio.common.model.Entity;
import com.vaadin.ui.Button;

class EntityActionListener implements Button.ClickListener {
    final EntitiesNavigatorAction action;
    final GridBuilder owner;

    EntityActionListener(GridBuilder owner, EntitiesNavigatorAction action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The tree value may be null or any node type.
        Object selectedItem = owner.tree.getValue();
        // The action runs only for an entity node. Package, view, enum and messages selections are
        // ignored.
        if (selectedItem instanceof EntityNode) {
            Entity entity = ((EntityNode) selectedItem).getEntity();
            action.actionPerformed(entity);
        }
    }
}
