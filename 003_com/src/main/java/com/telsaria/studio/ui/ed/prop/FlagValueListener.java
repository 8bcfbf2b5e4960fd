/*
 * Forwards each change of one named boolean checkbox to the panel's manageSystemAttributes,
 * together with that property name. Disabling the listener lets callers set the checkbox from code
 * without triggering that call.
 */
package com.telsaria.studio.ui.ed.prop;

import com.vaadin.data.Property;

class FlagValueListener implements Property.ValueChangeListener {
    private String propertyName;
    private boolean enabled;

    final EntityPropertiesPanel panel;

    public FlagValueListener(EntityPropertiesPanel panel, String propertyName) {
        this.panel = panel;
        this.enabled = true;
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (!enabled)
            return;
        // The bound property must hold a non-null Boolean, because a null value cannot be unboxed.
        boolean value = (Boolean) event.getProperty().getValue();
        panel.manageSystemAttributes(propertyName, value);
    }
}
