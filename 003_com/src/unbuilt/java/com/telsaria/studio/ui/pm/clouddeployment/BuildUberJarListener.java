/*
 * Reacts to the build-uber-jar checkbox changing by passing its new boolean state to the panel's
 * enabling logic. When the box becomes checked, it also sets the single-uber-jar field to true.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.vaadin.data.Property;

class BuildUberJarListener implements Property.ValueChangeListener {

    final UberJarDeploymentPropertiesPanel uberJarPanel;

    BuildUberJarListener(UberJarDeploymentPropertiesPanel uberJarPanel) {
        this.uberJarPanel = uberJarPanel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        boolean newValue = (Boolean) event.getProperty().getValue();

        uberJarPanel.updateEnabledFields(newValue);

        if (newValue) {
            uberJarPanel.singleUberJarField.setValue(true);
        }
    }
}
