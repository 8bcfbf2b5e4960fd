/*
 * Handles the edit button: a selected screen opens in the screen designer and a selected messages
 * node opens in the messages editor; any other selection, including none, does nothing.
 */
package com.telsaria.studio.ui.screennavigator;

import com.vaadin.ui.Button;

class EditClickListener implements Button.ClickListener {
    final ScreensNavigator navigator;

    EditClickListener(ScreensNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Object treeValue = navigator.screensTree.getValue();
        if (treeValue instanceof ScreenNode) {
            navigator.openItem(false, navigator.screensTree.getValue());
        } else if (treeValue instanceof MessagesNode) {
            navigator.openFileItem(treeValue);
        }
    }
}
