/*
 * Handles the dialog's Add button. It commits the properties panel, refuses a separator while a
 * base item is selected, then adds the new item to the design page and closes the dialog. A
 * validation failure leaves the dialog open and shows an error.
 */
package com.telsaria.studio.ui.md;

import com.vaadin.data.Validator;
import com.vaadin.ui.Button;

class AddClickListener implements Button.ClickListener {
    final MenuItemDialog dialog;

    AddClickListener(MenuItemDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        try {
            // The separator type has no panel, so there is nothing to apply.
            if (dialog.propsPanel != null) {
                dialog.propsPanel.apply();
            }
            if (dialog.newItem.isSeparator()) {
                MenuItemNode selected = dialog.designPage.getSelectedItem();
                if(selected != null && selected.baseItem) {
                    dialog.app.showWarning(dialog.messages.getMessage("MenuDesignPage.unableAddSeparatorToBaseMenu"));
                    return;
                }
            }

            dialog.designPage.addItem(dialog.newItem);
            dialog.close();
        } catch (Validator.InvalidValueException e) {
            dialog.app.showError("Validation error", e.getMessage());
        }
    }
}
