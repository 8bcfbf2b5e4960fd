package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that deploys through the controller; the selected item is ignored.
 */
class PresenterMenuCommandY implements MenuBar.Command {

    final ServerController presenter;

    PresenterMenuCommandY(ServerController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.deploy();
    }

}
