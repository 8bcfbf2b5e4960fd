/*
 * On click, gets a PermissionsEditor bean from the app, loads the edited item's permissions into
 * it, shows it as a window and moves focus into it.
 */
package com.telsaria.studio.ui.menunav;

import com.vaadin.ui.Button;

class PermissionsClickListener implements Button.ClickListener {

    final MenuItemFieldFactory factory;

    PermissionsClickListener(MenuItemFieldFactory outer) {
        this.factory = outer;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        PermissionsEditor paramsEditor = factory.editor.app2.getBean(PermissionsEditor.class);
        paramsEditor.loadPermissions(factory.editor.itemModel.getPermissions());
        factory.editor.app2.addWindow(paramsEditor);
        paramsEditor.focus();
    }
}
