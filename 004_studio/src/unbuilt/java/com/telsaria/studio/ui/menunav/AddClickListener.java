package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.ui.md.MenuDesignPage;

import com.vaadin.data.Validator;
import com.vaadin.ui.Button;

/**
 * Add handler. It commits the editor, rejects a separator in a base menu, and only then hands the
 * item to the controller.
 */
class AddClickListener implements Button.ClickListener {

    final CreateMenuItemWindow window;

    AddClickListener(CreateMenuItemWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        try {
            // Separators have no editor, so there is nothing to commit for them.
            if (window.itemEditor != null) {
                window.itemEditor.commit();
            }
            if (window.menuItem.isSeparator()) {
                // we do not allow to create separator in the base menu
                BaseMenuInfo existingMenu = window.controller.getSelectedItem();
                if (existingMenu != null && existingMenu.base) {
                    window.app.showTrayMessage(
                            window.messages.getMessage("MenuDesignPage.unableAddSeparatorToBaseMenu"));
                    // The window stays open so the user can pick another type.
                    return;
                }
            }
            window.controller.addItem(window.menuItem);
            window.close();
        } catch (Validator.InvalidValueException e) {
            window.app.showTrayMessageWithDescription("Validation error", e.getMessage());
        }
    }
}
