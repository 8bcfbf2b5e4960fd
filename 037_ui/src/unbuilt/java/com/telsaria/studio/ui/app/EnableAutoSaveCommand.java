/*
 * Menu command that switches the controller's auto-save on by calling autoSave.enable(true)
 * whenever it is selected.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

class EnableAutoSaveCommand implements MenuBar.Command {
    final ServerController presenter;

    EnableAutoSaveCommand(ServerController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.autoSave.enable(true);
    }
}
