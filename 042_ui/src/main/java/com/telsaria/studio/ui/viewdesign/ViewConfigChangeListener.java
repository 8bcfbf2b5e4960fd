/*
 * Asks the user to confirm a change of the view's config file; ModuleChangeConfirmation then
 * either keeps the new entry or restores the previous one.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.vaadin.data.Property;

public class ViewConfigChangeListener implements Property.ValueChangeListener {
    final ViewPropertiesPanel panel;

    public ViewConfigChangeListener(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        final ViewConfig newEntry = (ViewConfig) event.getProperty().getValue();
        Module baseModule = panel.project.getModule(Module.Global.class);
        // Configs of the global module never prompt. The dialog also needs an earlier value, no
        // activation in progress, and a real change; for example, a previous value equal to
        // newEntry skips it.
        boolean isDefaultModuleChanged = baseModule.getViewConfigForProjectModule().contains(newEntry);
        if (panel.prevViewConfig != null && !isDefaultModuleChanged && !panel.activating
                && !panel.prevViewConfig.equals(newEntry)) {
            panel.app.showConfirmDialog(panel.msg.get("ViewPropertiesPanel.changeModule"),
                    new ModuleChangeConfirmation(this, newEntry));
        }
    }
}
