package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.vaadin.data.Property;

class ViewConfigChangeListener implements Property.ValueChangeListener {
    final ViewPropertiesPanel panel;

    ViewConfigChangeListener(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        final ViewConfig newEntry = (ViewConfig) event.getProperty().getValue();
        Module baseModule = panel.project.getModule(Module.Global.class);
        boolean isDefaultModuleChanged = baseModule.getViewConfigForProjectModule().contains(newEntry);
        if (panel.prevViewConfig != null && !isDefaultModuleChanged && !panel.activating
                && !panel.prevViewConfig.equals(newEntry)) {
            panel.app.showConfirmDialog(panel.msg.get("ViewPropertiesPanel.changeModule"),
                    new ModuleChangeConfirmation(this, newEntry));
        }
    }
}
