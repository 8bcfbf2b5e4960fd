/*
 * Button listener that opens a new modal SearchWindow on the ToolsPanel's App at each click, so
 * every search starts with a fresh window.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class SearchClickListener implements Button.ClickListener {

    final ToolsPanel toolsPanel;

    SearchClickListener(ToolsPanel toolsPanel) {
        this.toolsPanel = toolsPanel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        SearchWindow searchWindow = new SearchWindow(toolsPanel.app);
        searchWindow.setModal(true);
        toolsPanel.app.addWindow(searchWindow);
    }
}
