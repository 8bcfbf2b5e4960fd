/*
 * Opens the designer on the selected listener when Edit is clicked; openDesigner does nothing when
 * the selection is not a listener item.
 */
package com.telsaria.studio.ui.entitylisteners;

import com.vaadin.ui.Button;

@SuppressWarnings("serial")
class EditButtonListener implements Button.ClickListener {
    final EntityListenersNavigator owner;

    EditButtonListener(EntityListenersNavigator owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.openDesigner(false, owner.tree.getValue());
    }
}
