/*
 * Click listener that forwards every press of its button to the tools panel's stopProject method.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class StopButtonListener implements Button.ClickListener {
    final ToolsPanel panel;

    StopButtonListener(ToolsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        panel.stopProject();
    }
}
