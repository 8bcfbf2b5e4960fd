/*
 * Asks the user to confirm a switch to a view config from another module, and leaves the outcome
 * to ModuleChangeCallback.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.common.model.CoreDependencies;
import com.telsaria.studio.common.model.ViewConfig;
import com.vaadin.data.Property;

class ViewConfigChangeListener implements Property.ValueChangeListener {

    final ViewPropertiesPanel panel;

    ViewConfigChangeListener(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {

        ViewConfig newViewConfig = (ViewConfig) event.getProperty().getValue();
        boolean isCoreModuleViewConfig = false;

        // Configs of the project module listed in the core dependencies never trigger the dialog.
        if (panel.project.getBean(CoreDependencies.class).getViewConfigForProjectModule().contains(newViewConfig)) {
            isCoreModuleViewConfig = true;
        }

        // No dialog appears while the panel fills its fields (updating), when no config is
        // remembered yet, or when the value is unchanged. In those cases panel.viewConfig is left
        // as it is.
        if (panel.viewConfig != null && !isCoreModuleViewConfig && !panel.updating && !panel.viewConfig.equals(newViewConfig)) {
            String message = panel.messages.getMessage("ViewPropertiesPanel.changeModule");
            panel.app.showConfirmDialog(message, new ModuleChangeCallback(this, newViewConfig));
        }
    }
}
