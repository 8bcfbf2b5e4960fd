/*
 * Button listener that asks the navigator to open its entity dialog in creation mode, passing the
 * tree's current selection as context.
 */
package com.telsaria.studio.ui.designer;

import com.vaadin.ui.Button;

class CreateEntityClickListener implements Button.ClickListener {
    final EntitiesNavigatorContent designer;

    CreateEntityClickListener(EntitiesNavigatorContent designer) {
        this.designer = designer;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        designer.showEntityDialog(true, designer.entityTree.getValue());
    }
}
