/*
 * Forwards each click on the button it listens to straight to the owning panel's addEntity method,
 * ignoring the event itself.
 */
package com.telsaria.studio.ui.listener.prop;

import com.vaadin.ui.Button;

class AddEntityClickListener implements Button.ClickListener {
    final EntityListenerPropertiesPanel owner;

    AddEntityClickListener(EntityListenerPropertiesPanel entityListenerPropertiesPanel) {
        owner = entityListenerPropertiesPanel;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        owner.addEntity();
    }
}
