/*
 * When another module is selected, points the icon select action at that module. If the reference
 * field is visible, enabled and not blank, also moves the reference to the new module, renaming a
 * path segment that names another known module.
 */
package com.telsaria.studio.ui.sd.prop;

import com.google.common.collect.Sets;
import com.telsaria.studio.common.model.Module;
import com.vaadin.data.Property;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

class ModuleChangeListener implements Property.ValueChangeListener  {
    final ScreenPropertiesPanel panel;

    ModuleChangeListener(ScreenPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (panel.activating) {
            return;
        }

        Module selectedModule = (Module) event.getProperty().getValue();
        if (selectedModule == null) {
            return;
        }

        // Updated before the reference checks, so the icon action follows the module even when the
        // reference field is hidden, disabled or blank.
        panel.iconSelectAction.setModule(selectedModule);

        if (!panel.referenceField.isVisible() || !panel.referenceField.isEnabled()) {
            return;
        }

        String caption = panel.referenceField.getValue();
        if (StringUtils.isBlank(caption)) {
            return;
        }

        panel.referenceField.setModule(selectedModule);

        // Example: choosing "web" removes "web" from the set, so a reference containing
        // "/desktop/" gets "/web/" instead. Only the first matching name in HashSet order is
        // replaced, and every occurrence of it changes. A new module outside the set leaves all
        // three names to try.
        Set<String> names = Sets.newHashSet("web", "desktop", "gui");
        String newModuleName = selectedModule.getName();
        names.remove(newModuleName);
        for (String moduleName : names) {
            if (caption.contains("/" + moduleName + "/")) {
                String guiClassName = caption.replace("/" + moduleName + "/", "/" + newModuleName + "/");
                panel.referenceField.setValue(guiClassName);
                break;
            }
        }
    }
}
