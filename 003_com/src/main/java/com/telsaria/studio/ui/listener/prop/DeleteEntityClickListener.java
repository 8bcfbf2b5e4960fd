/*
 * Button click handler that hands the click to the owning panel's removeSelectedEntity, which
 * drops the highlighted entity from the use-for list.
 */
package com.telsaria.studio.ui.listener.prop;

import com.vaadin.ui.Button;

class DeleteEntityClickListener implements Button.ClickListener {
    final EntityListenerPropertiesPanel owner;

    DeleteEntityClickListener(EntityListenerPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.removeSelectedEntity();
    }
}
