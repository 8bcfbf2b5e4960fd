/*
 * When the module selection changes, sets the panel's package field to the panel's package for the
 * new module and rebuilds the panel's menu choices for that module.
 */
package com.telsaria.studio.ui.standardscreens;

import com.telsaria.studio.ui.dbfirst.screens.StandardScreensPanel;
import com.telsaria.studio.common.model.Module;
import com.vaadin.data.Property;

class ModuleChangeListener implements Property.ValueChangeListener {
    final StandardScreensPanel panel;

    ModuleChangeListener(StandardScreensPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Module module = (Module) event.getProperty().getValue();
        panel.packageField.setValue(panel.getPackage(module));
        panel.initMenuSelect(module, panel.menuComboBox);
    }
}
