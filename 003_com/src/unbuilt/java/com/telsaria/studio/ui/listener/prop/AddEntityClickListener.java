/*
 * Button click handler that opens the owner's entity selector, which either shows candidates in a
 * modal window or warns that none exist.
 */
package com.telsaria.studio.ui.listener.prop;

import com.vaadin.ui.Button;

class AddEntityClickListener implements Button.ClickListener {
    final EntityListenerPropertiesPanel owner;

    AddEntityClickListener(EntityListenerPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.openEntitySelector();
    }
}
