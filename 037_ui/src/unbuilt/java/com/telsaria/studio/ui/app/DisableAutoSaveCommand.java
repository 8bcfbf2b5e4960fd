/*
 * Menu command that switches off the controller's auto-save by calling autoSave.disable() whenever
 * it is selected.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

class DisableAutoSaveCommand implements MenuBar.Command {

    final ServerController presenter;

    DisableAutoSaveCommand(ServerController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.autoSave.disable();
    }
}
