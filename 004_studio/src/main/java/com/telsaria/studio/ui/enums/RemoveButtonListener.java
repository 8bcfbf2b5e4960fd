/*
 * Passes a remove-button click, with the current tree selection, to confirmRemove, which ignores
 * anything other than an enum leaf.
 */
package com.telsaria.studio.ui.enums;

import com.vaadin.ui.Button;

class RemoveButtonListener implements Button.ClickListener {
    final EnumsNavigator navigator;

    RemoveButtonListener(EnumsNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        navigator.confirmRemove(navigator.tree.getValue());
    }
}
