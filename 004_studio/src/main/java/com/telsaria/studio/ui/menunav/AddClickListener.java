package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.ui.md.CreateItemWindow;
import com.telsaria.studio.ui.md.MenuDesignPage;

import com.vaadin.data.Validator;
import com.vaadin.ui.Button;

/**
 * Add handler. It commits the editor, rejects a separator in a base menu, and only then hands the
 * item to the menu design page.
 */
public class AddClickListener implements Button.ClickListener {

    final CreateItemWindow window;

    public AddClickListener(CreateItemWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        try {
            // Separators have no editor, so there is nothing to commit for them.
            if (window.getPropertiesPanel() != null) {
                window.getPropertiesPanel().commit();
            }
            if (window.getItem().isSeparator()) {
                // we do not allow to create separator in the base menu
                MenuDesignPage.MenuTreeItem existingMenu = window.menuDesignPage.getSelectedItem();
                if (existingMenu != null && existingMenu.inherited) {
                    window.app.showWrapNotification(
                            window.msg.get("MenuDesignPage.unableAddSeparatorToBaseMenu"));
                    // The window stays open so the user can pick another type.
                    return;
                }
            }
            window.menuDesignPage.addMenuItem(window.getItem());
            window.close();
        } catch (Validator.InvalidValueException e) {
            window.app.showWrapNotification("Validation error", e.getMessage());
        }
    }
}
