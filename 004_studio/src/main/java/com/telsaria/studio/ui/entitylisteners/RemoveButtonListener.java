/*
 * Starts the remove confirmation for the tree selection when Remove is clicked; only a listener
 * item leads to a dialog.
 */
package com.telsaria.studio.ui.entitylisteners;

import com.vaadin.ui.Button;

@SuppressWarnings("serial")
class RemoveButtonListener implements Button.ClickListener {
    final EntityListenersNavigator owner;

    RemoveButtonListener(EntityListenersNavigator owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.confirmRemove(owner.tree.getValue());
    }
}
