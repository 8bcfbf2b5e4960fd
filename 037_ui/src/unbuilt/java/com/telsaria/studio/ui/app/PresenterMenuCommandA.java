package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that creates the database; the selected item is ignored.
 */
class PresenterMenuCommandA implements MenuBar.Command {

    final ServerController presenter;

    PresenterMenuCommandA(ServerController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.createDatabase();
    }

}
