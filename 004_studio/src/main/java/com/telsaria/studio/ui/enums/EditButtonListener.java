/*
 * Turns an edit-button click into a request to open the selected tree item in the enum editor as
 * an existing enum.
 */
package com.telsaria.studio.ui.enums;

import com.vaadin.ui.Button;

class EditButtonListener implements Button.ClickListener {
    final EnumsNavigator navigator;

    EditButtonListener(EnumsNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        navigator.openEditor(false, navigator.tree.getValue());

    }
}
