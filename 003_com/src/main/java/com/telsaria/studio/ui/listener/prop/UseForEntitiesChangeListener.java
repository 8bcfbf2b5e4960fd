/*
 * Keeps the owner's delete button in step with the table selection: enabled while a row is
 * selected, disabled once the value becomes null.
 */
package com.telsaria.studio.ui.listener.prop;

import com.vaadin.data.Property;

class UseForEntitiesChangeListener implements Property.ValueChangeListener {
    final EntityListenerPropertiesPanel owner;

    UseForEntitiesChangeListener(EntityListenerPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object val = event.getProperty().getValue();
        owner.deleteButton.setEnabled(val != null);
    }
}
