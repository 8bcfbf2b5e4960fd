/*
 * Turns a click on the add button into a request to the navigator to open the editor for a new
 * enum, placed by the tree's current selection.
 */
package com.telsaria.studio.ui.enums;

import com.vaadin.ui.Button;

class AddButtonListener implements Button.ClickListener {
    final EnumsNavigator navigator;

    AddButtonListener(EnumsNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        navigator.openEditor(true, navigator.tree.getValue());
    }
}
