/*
 * Click listener that delegates to the server controller's refresh.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class RefreshClickListener implements Button.ClickListener {

    final ServerController panel;

    RefreshClickListener(ServerController panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        panel.refresh();
    }
}
