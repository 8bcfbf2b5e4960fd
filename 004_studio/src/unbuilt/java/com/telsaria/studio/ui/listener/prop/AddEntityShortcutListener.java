/*
 * Keyboard shortcut that opens the owner's entity selection window, but only when ComponentRules
 * reports the active tab as an EntityListenerPropertiesPanel; otherwise the key press does
 * nothing. The remaining constructor arguments pass unchanged to StudioShortcutListener.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.ui.common.vaadin.StudioShortcutListener;
import com.telsaria.studio.ui.util.ComponentRules;
import com.vaadin.ui.Component;

class AddEntityShortcutListener extends StudioShortcutListener {
    final EntityListenerPropertiesPanel owner;

    AddEntityShortcutListener(EntityListenerPropertiesPanel entityListenerPropertiesPanel, String s, Component component, int i, int... ints) {
        super(s, component, i, ints);
        owner = entityListenerPropertiesPanel;
    }

    @Override
    public void handleActionWithCorrectTopLevelComponent(Object o, Object o1) {
        if (ComponentRules.isActiveTabOfType(owner.security, EntityListenerPropertiesPanel.class)) {
            owner.openAddEntityWindow();
        }
    }
}
