package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that calls the presenter's checkForUpdates.
 */
class CheckForUpdatesCommand implements MenuBar.Command {

    final ServerController presenter;

    CheckForUpdatesCommand(ServerController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.checkForUpdates();
    }
}
