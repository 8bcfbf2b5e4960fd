/*
 * Click listener that, once the owner's permission check with true passes, gets the plugin
 * generation window bean from the app and opens it through the screen navigator. Otherwise it
 * returns at once.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;

class ValidatedOpenDialogListener implements Button.ClickListener {
    final ProjectNavigatorContent owner;

    ValidatedOpenDialogListener(ProjectNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (!owner.permissions.check(true)) {
            return;
        }

        PluginGenerationWindow generateWindow = owner.app.getBean(PluginGenerationWindow.class);
        owner.screenNavigator.open(generateWindow);
    }
}
