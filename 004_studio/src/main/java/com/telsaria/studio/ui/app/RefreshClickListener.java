/*
 * Button listener whose click only asks the ToolsPanel it was built with to show its
 * label-creation window.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class RefreshClickListener implements Button.ClickListener {

    final ToolsPanel toolsPanel;

    RefreshClickListener(ToolsPanel toolsPanel) {
        this.toolsPanel = toolsPanel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        toolsPanel.showLabelCreateWindow();
    }
}
