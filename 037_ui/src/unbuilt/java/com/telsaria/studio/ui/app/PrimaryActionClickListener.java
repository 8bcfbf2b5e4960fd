package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class PrimaryActionClickListener implements Button.ClickListener {

    final ServerController panel;

    PrimaryActionClickListener(ServerController panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Runs whichever item primaryItem holds at click time.
        panel.runItem(panel.primaryItem);
    }
}
