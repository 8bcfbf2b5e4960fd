/*
 * Click listener that runs the server controller's secondary item through runItem.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class SecondaryActionClickListener implements Button.ClickListener {

    final ServerController panel;

    SecondaryActionClickListener(ServerController panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        panel.runItem(panel.secondaryItem);
    }
}
