/*
 * Opens the listener designer for a new listener when Add is clicked, passing the tree selection
 * so its package can seed the new listener.
 */
package com.telsaria.studio.ui.entitylisteners;

import com.vaadin.ui.Button;

@SuppressWarnings("serial")
class AddButtonListener implements Button.ClickListener {
    final EntityListenersNavigator owner;

    AddButtonListener(EntityListenersNavigator owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.openDesigner(true, owner.tree.getValue());
    }
}
