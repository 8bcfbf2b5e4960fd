package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that shows the settings; the selected item is not used.
 */
class PresenterMenuCommandP implements MenuBar.Command {

    final ServerController presenter;

    PresenterMenuCommandP(ServerController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.showSettings();
    }       
}
