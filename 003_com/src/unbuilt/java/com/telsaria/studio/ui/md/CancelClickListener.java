/*
 * Cancels the dialog by clearing its pending item, so getNewItem returns null, then closes it.
 */
package com.telsaria.studio.ui.md;

import com.vaadin.ui.Button;

class CancelClickListener implements Button.ClickListener {
    final MenuItemDialog dialog;

    CancelClickListener(MenuItemDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        dialog.newItem = null;
        dialog.close();
    }
}
