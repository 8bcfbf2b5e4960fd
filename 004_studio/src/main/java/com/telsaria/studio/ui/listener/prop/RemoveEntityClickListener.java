/*
 * Forwards each click on its button to the panel's removeSelectedEntity, which drops the selected
 * row and does nothing when no row is selected.
 */
package com.telsaria.studio.ui.listener.prop;

import com.vaadin.ui.Button;

class RemoveEntityClickListener implements Button.ClickListener {
    final EntityListenerPropertiesPanel owner;

    RemoveEntityClickListener(EntityListenerPropertiesPanel entityListenerPropertiesPanel) {
        owner = entityListenerPropertiesPanel;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        owner.removeSelectedEntity();
    }
}
