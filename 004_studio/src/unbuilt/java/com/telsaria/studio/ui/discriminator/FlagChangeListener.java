/*
 * Passes a boolean flag change to every attribute panel held in the owner's itemEditors map,
 * calling updateOnDelete with the new value and null.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.vaadin.data.Property;

import java.util.Map;

class FlagChangeListener implements Property.ValueChangeListener {

    final EntityPropertiesPanel owner;

    FlagChangeListener(EntityPropertiesPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        boolean val = (Boolean) event.getProperty().getValue();
        // The map keys are ignored; each value is cast to AttributePropertiesPanel.
        for (Map.Entry<?, ?> entry : owner.itemEditors.entrySet()) {
            AttributePropertiesPanel panel = (AttributePropertiesPanel) entry.getValue();
            panel.updateOnDelete(val, null);
        }
    }
}
