/*
 * Button listener that asks the navigator to open its view dialog in creation mode, passing the
 * tree's current selection as context.
 */
package com.telsaria.studio.ui.designer;

import com.vaadin.ui.Button;

class CreateViewClickListener implements Button.ClickListener {
    final EntitiesNavigatorContent designer;

    CreateViewClickListener(EntitiesNavigatorContent designer) {
        this.designer = designer;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        designer.showViewDialog(true,designer.entityTree.getValue());
    }
}
