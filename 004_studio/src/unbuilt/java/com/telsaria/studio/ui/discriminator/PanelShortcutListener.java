/*
 * Keyboard shortcut that opens its panel's create-attribute window, but only while the active tab
 * is an EntityPropertiesPanel. Otherwise the key press is ignored.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.ui.common.vaadin.StudioShortcutListener;
import com.telsaria.studio.ui.util.ComponentRules;
import com.vaadin.ui.Component;

class PanelShortcutListener extends StudioShortcutListener {
    final EntityPropertiesPanel panel;

    PanelShortcutListener(EntityPropertiesPanel panel, String shortcutName, Component shortcutActionTarget, int keyCode, int... modifier) {
        super(shortcutName, shortcutActionTarget, keyCode, modifier);
        this.panel = panel;
    }

    @Override
    public void handleActionWithCorrectTopLevelComponent(Object sender, Object target) {
        // The test is by tab type, not by panel instance, so any active properties tab lets this
        // panel's window open.
        if (ComponentRules.isActiveTabOfType(panel.uiContext, EntityPropertiesPanel.class)) {
            panel.openCreateAttributeWindow();
        }
    }
}
