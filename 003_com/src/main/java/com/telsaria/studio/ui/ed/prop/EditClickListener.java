/*
 * Handles clicks on the Edit button beside the class name field: each click only posts a new
 * EntityFqnChangeEvent on the owner's event engine. The stored field is never read here.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.events.EntityFqnChangeEvent;
import com.vaadin.ui.Button;

class EditClickListener implements Button.ClickListener {
    final EntityPropertiesPanel owner;
    final EntityPropertiesPanel.EditClassNameField field;

    EditClickListener(EntityPropertiesPanel.EditClassNameField field, EntityPropertiesPanel owner) {
        this.field = field;
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.eventEngine.post(new EntityFqnChangeEvent());
    }
}
