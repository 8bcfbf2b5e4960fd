/*
 * Keeps the owner's deleteButton in step with the watched property: enabled while the property
 * holds a value, disabled as soon as it becomes null.
 */
package com.telsaria.studio.ui.listener.prop;

import com.vaadin.data.Property;

class SelectionEnabledListener implements Property.ValueChangeListener {
    final EntityListenerPropertiesPanel owner;

    SelectionEnabledListener(EntityListenerPropertiesPanel entityListenerPropertiesPanel) {
        owner = entityListenerPropertiesPanel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        Object value = valueChangeEvent.getProperty().getValue();
        owner.deleteButton.setEnabled(value != null);
    }
}
