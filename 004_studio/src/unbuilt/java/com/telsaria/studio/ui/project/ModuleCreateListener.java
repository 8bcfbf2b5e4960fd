/*
 * Button handler that asks for confirmation before adding a module. It keeps the module's display
 * name, the project property to switch on and its own button, which ModuleCreateConfirmListener
 * reads through its parent field.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;

class ModuleCreateListener implements Button.ClickListener {

    final ProjectNavigatorContent owner;
    final String moduleName;
    final String propertyName;
    final Button button;

    ModuleCreateListener(ProjectNavigatorContent owner, String moduleName, String propertyName, Button button) {
        this.owner = owner;
        this.moduleName = moduleName;
        this.propertyName = propertyName;
        this.button = button;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        // Without ready properties no dialog is shown.
        if (!owner.permissions.checkPropertiesReady(true)) {
            return;
        }
        // moduleName fills the confirmation text, and the actual change waits for the dialog's
        // close callback.
        owner.app.showConfirmDialog(
                owner.messages.getMessage("ProjectNavigatorContent.createNewModuleConfirmation", new Object[]{moduleName}),
                new ModuleCreateConfirmListener(this)
        );
    }
}
