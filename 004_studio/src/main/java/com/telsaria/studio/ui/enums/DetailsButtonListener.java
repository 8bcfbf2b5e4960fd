/*
 * Turns a details-button click into a call on the navigator, which opens the source file of the
 * enum picked from the current tree selection.
 */
package com.telsaria.studio.ui.enums;

import com.vaadin.ui.Button;

class DetailsButtonListener implements Button.ClickListener {
    final EnumsNavigator navigator;

    DetailsButtonListener(EnumsNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        navigator.showDetails(navigator.tree.getValue());
    }
}
