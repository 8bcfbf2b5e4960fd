/*
 * Forwards add-button clicks to openItem in add mode; the tree selection, possibly null, decides
 * where the new screen goes.
 */
package com.telsaria.studio.ui.screennavigator;

import com.vaadin.ui.Button;

class CreateScreenClickListener implements Button.ClickListener {
    final ScreensNavigator owner;

    CreateScreenClickListener(ScreensNavigator owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.openItem(true, owner.screensTree.getValue());
    }
}
