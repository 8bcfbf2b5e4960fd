/*
 * Passes the current tree selection to the navigator's removal step, which shows a confirmation
 * only for a selected screen.
 */
package com.telsaria.studio.ui.screennavigator;

import com.vaadin.ui.Button;

class RemoveClickListener implements Button.ClickListener {
    final ScreensNavigator navigator;

    RemoveClickListener(ScreensNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        navigator.confirmRemove(navigator.screensTree.getValue());
    }
}
