package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that calls the presenter's openHelp.
 */
class OpenHelpCommand implements MenuBar.Command {

    final ServerController presenter;

    OpenHelpCommand(ServerController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.openHelp();
    }
}
