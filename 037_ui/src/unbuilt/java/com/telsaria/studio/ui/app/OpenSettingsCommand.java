package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that calls the presenter's openSettings.
 */
class OpenSettingsCommand implements MenuBar.Command {

    final ServerController presenter;

    OpenSettingsCommand(ServerController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.openSettings();
    }
}
