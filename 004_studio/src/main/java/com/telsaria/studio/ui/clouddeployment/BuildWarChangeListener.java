/*
 * Turns changes of a check box's value into enabling or disabling the WAR deployment panel's
 * fields, passing the new boolean to the panel's setFieldsEnabled.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.telsaria.studio.ui.pm.clouddeployment.WarDeploymentPropertiesPanel;
import com.vaadin.data.Property;

class BuildWarChangeListener implements Property.ValueChangeListener {
    final WarDeploymentPropertiesPanel panel;

    BuildWarChangeListener(WarDeploymentPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent e) {
        // The cast unboxes the property value, so the property must hold a non-null Boolean.
        boolean buildWar = (boolean) e.getProperty().getValue();
        panel.setFieldsEnabled(buildWar);
    }
}
