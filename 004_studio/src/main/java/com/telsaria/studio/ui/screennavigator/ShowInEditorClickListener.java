/*
 * Sends the current tree selection to openInEditor; with nothing selected, that falls back to the
 * open designer's saved screen.
 */
package com.telsaria.studio.ui.screennavigator;

import com.vaadin.ui.Button;

class ShowInEditorClickListener implements Button.ClickListener {
    final ScreensNavigator navigator;

    ShowInEditorClickListener(ScreensNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        navigator.openInEditor(navigator.screensTree.getValue());
    }
}
