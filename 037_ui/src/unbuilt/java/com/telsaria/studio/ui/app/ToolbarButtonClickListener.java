package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

/**
 * Sends a toolbar click to the static handler together with the controller's toolbarAction, read
 * at the moment of the click.
 */
class ToolbarButtonClickListener implements Button.ClickListener {
    final ServerController app;

    ToolbarButtonClickListener(final ServerController app) {
        this.app = app;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        ServerController.handleToolbarAction(app, app.toolbarAction);
    }
}
