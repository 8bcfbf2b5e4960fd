package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

/**
 * Button counterpart of CheckForUpdatesCommand; both call the same presenter method.
 */
class CheckForUpdatesButtonListener implements Button.ClickListener {

    final ServerController presenter;

    CheckForUpdatesButtonListener(ServerController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        presenter.checkForUpdates();
    }
}
