/*
 * Reacts to a new module choice: it fills the panel's package field with what getPackage returns
 * for that Module, then rebuilds the menu combo box for it through initMenuSelect.
 */
package com.telsaria.studio.ui.screens;

import com.telsaria.studio.ui.dbfirst.screens.StandardScreensPanel;
import com.telsaria.studio.common.model.Module;
import com.vaadin.data.Property;

public class ModuleChangeListener implements Property.ValueChangeListener {
    final StandardScreensPanel panel;

    public ModuleChangeListener(StandardScreensPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Module value = (Module) event.getProperty().getValue();
        panel.packageField.setValue(panel.getPackage(value));
        panel.initMenuSelect(value, panel.menuComboBox);
    }
}
