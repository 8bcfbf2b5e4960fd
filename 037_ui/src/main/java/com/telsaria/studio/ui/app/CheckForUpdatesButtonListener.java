package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

/**
 * Button counterpart of CheckForUpdatesCommand; both open the tools panel's About dialog.
 */
class CheckForUpdatesButtonListener implements Button.ClickListener {

    final ToolsPanel presenter;

    CheckForUpdatesButtonListener(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        presenter.showAbout();
    }
}
