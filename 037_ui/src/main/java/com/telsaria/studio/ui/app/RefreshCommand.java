package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that runs the presenter's database schema checks and restart.
 */
class RefreshCommand implements MenuBar.Command {

    final ToolsPanel presenter;

    RefreshCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.checkDbStateAfterCheckUnappliedScriptsAndRestart();
    }
}
