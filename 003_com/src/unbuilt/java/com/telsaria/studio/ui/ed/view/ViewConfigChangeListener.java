/*
 * Asks for confirmation before the view moves to a config outside the project's own module
 * configs. ModuleChangeConfirmListener then commits the choice or restores the combo.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.model.CommonDependencyGroup;
import com.telsaria.studio.common.model.ViewConfig;
import com.vaadin.data.Property;

class ViewConfigChangeListener implements Property.ValueChangeListener {
    final ViewPropertiesPanel panel;

    ViewConfigChangeListener(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        ViewConfig selectedConfig = (ViewConfig) event.getProperty().getValue();
        boolean isAppModule = panel.project.getModel(CommonDependencyGroup.class).getViewConfigForProjectModule().contains(selectedConfig);
        // No dialog is shown when there is no previous config, when the selection belongs to the
        // project module, while the panel is loading, or when the selection equals the current
        // config. In all of these cases panel.viewConfig is left as it was.
        if (panel.viewConfig != null && !isAppModule && !panel.loading && !panel.viewConfig.equals(selectedConfig)) {
            panel.app.showConfirmDialog(
                    panel.messages.getMessage("ViewPropertiesPanel.changeModule"),
                    new ModuleChangeConfirmListener(this, selectedConfig));
        } else {
            return;
        }
    }
}
