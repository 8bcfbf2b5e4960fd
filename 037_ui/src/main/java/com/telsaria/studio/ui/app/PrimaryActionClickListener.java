package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class PrimaryActionClickListener implements Button.ClickListener {

    final ToolsPanel panel;

    PrimaryActionClickListener(ToolsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Runs whichever item deployMenuItem holds at click time.
        panel.runMenuItem(panel.deployMenuItem);
    }
}
