/*
 * Opens the selected listener's source in the IDE; with nothing selected the navigator falls back
 * to the listener open in the designer.
 */
package com.telsaria.studio.ui.entitylisteners;

import com.vaadin.ui.Button;

@SuppressWarnings("serial")
class ShowSourceButtonListener implements Button.ClickListener {
    final EntityListenersNavigator owner;

    ShowSourceButtonListener(EntityListenersNavigator owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.showInSource(owner.tree.getValue());
    }
}
