package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that opens the tools panel's About dialog, which runs the update check.
 */
class CheckForUpdatesCommand implements MenuBar.Command {

    final ToolsPanel presenter;

    CheckForUpdatesCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.showAbout();
    }
}
