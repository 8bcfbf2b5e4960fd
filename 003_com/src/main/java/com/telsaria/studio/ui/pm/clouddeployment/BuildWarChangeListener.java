/*
 * Bridges the build-WAR checkbox to its panel: whenever the box's value changes, the new boolean
 * goes to setFieldsEnabled, which switches the dependent fields on or off.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

class BuildWarChangeListener implements ValueChangeListener {
    final WarDeploymentPropertiesPanel panel;

    BuildWarChangeListener(WarDeploymentPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        // Unboxing fails with a NullPointerException if the property value is null.
        boolean booleanValue = (Boolean) event.getProperty().getValue();
        panel.setFieldsEnabled(booleanValue);
    }
}
