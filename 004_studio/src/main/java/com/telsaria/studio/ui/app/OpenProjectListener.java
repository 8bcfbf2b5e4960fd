/*
 * Button listener whose click runs the ToolsPanel's updateDbItem through runMenuItem, sharing that
 * panel's handling of menu items.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class OpenProjectListener implements Button.ClickListener {

    final ToolsPanel toolsPanel;

    OpenProjectListener(ToolsPanel toolsPanel) {
        this.toolsPanel = toolsPanel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        toolsPanel.runMenuItem(toolsPanel.updateDbItem);
    }
}
