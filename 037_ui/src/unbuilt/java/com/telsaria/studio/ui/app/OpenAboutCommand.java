package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that calls the presenter's openAbout.
 */
class OpenAboutCommand implements MenuBar.Command {

    final ServerController presenter;

    OpenAboutCommand(ServerController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.openAbout();
    }
}
