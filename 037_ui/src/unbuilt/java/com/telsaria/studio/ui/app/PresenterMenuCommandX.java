package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that restarts the server; the selected item is ignored.
 */
class PresenterMenuCommandX implements MenuBar.Command {

    final ServerController presenter;

    PresenterMenuCommandX(ServerController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.restartServer();
    }

}
