package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that updates the database; the selected item is ignored.
 */
class PresenterMenuCommandZ implements MenuBar.Command {

    final ServerController presenter;

    PresenterMenuCommandZ(ServerController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.updateDatabase();
    }
}
