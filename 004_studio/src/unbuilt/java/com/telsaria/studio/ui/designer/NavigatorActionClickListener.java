/*
 * Button listener that runs a plugin-supplied navigator action on the entity currently selected in
 * the tree.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.backend.plugin.ep.EntitiesNavigatorAction;
import com.telsaria.studio.common.model.Entity;
import com.vaadin.ui.Button;

class NavigatorActionClickListener implements Button.ClickListener {
    final EntitiesNavigatorAction action;
    final EntitiesNavigatorContent designer;

    NavigatorActionClickListener(EntitiesNavigatorContent designer, EntitiesNavigatorAction action) {
        this.designer = designer;
        this.action = action;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Object selectedItemId = designer.entityTree.getValue();
        // Only entity rows trigger the action; a package, view or path row, or an empty selection,
        // does nothing.
        if (selectedItemId instanceof MetaClassHolder) {
            Entity entity = ((MetaClassHolder) selectedItemId).getMetaClass();
            action.actionPerformed(entity);
        }
    }
}
