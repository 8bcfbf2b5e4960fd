/*
 * Opens the permissions dialog: takes a PermissionsEditor bean, loads the screen item's current
 * permissions, adds it to the app as a window, then gives it focus.
 */
package com.telsaria.studio.ui.md;

import com.vaadin.ui.Button;
import com.telsaria.studio.ui.menunav.PermissionsEditor;

class PermissionsButtonListener implements Button.ClickListener {

    final MenuScreenItemFieldFactory owner;

    PermissionsButtonListener(MenuScreenItemFieldFactory owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        PermissionsEditor permissionsEditor = owner.owner.app3.getBean(PermissionsEditor.class);
        permissionsEditor.loadPermissions(owner.owner.menuScreenItem.getPermissions());

        owner.owner.app3.addWindow(permissionsEditor);
        permissionsEditor.focus();
    }
}
