package com.telsaria.studio.ui.project;

import com.vaadin.ui.Button;

/**
 * DynamicPluginDialog is opened as a navigator page, not as a window, and only when project
 * properties are ready.
 */
class GenerateDynamicPluginListener implements Button.ClickListener {

    final ProjectNavigatorContent owner;

    GenerateDynamicPluginListener(ProjectNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (!owner.permissions.checkPropertiesReady(true)) {
            return;
        }
        DynamicPluginDialog dialog = owner.app.getRequiredBean(DynamicPluginDialog.class);
        owner.navigation.openPage(dialog);
    }
}
