package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.common.model.BaseProjectModule;
import com.telsaria.studio.common.model.ViewConfigFile;
import com.vaadin.data.Property;

class ViewConfigChangeListener implements Property.ValueChangeListener {
    final ViewPropertiesPanel panel;

    ViewConfigChangeListener(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        final ViewConfigFile newEntry = (ViewConfigFile) event.getProperty().getValue();
        BaseProjectModule baseModule = panel.project.getModule(BaseProjectModule.class);
        boolean isDefaultModuleChanged = baseModule.getViewConfigForProjectModule().contains(newEntry);
        if (panel.viewConfig != null && !isDefaultModuleChanged && !panel.initializing
                && !panel.viewConfig.equals(newEntry)) {
            panel.app.showConfirmation(panel.messages.getMessage("ViewPropertiesPanel.changeModule"),
                    new ModuleChangeConfirmation(this, newEntry));
        }
    }
}
