package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * On each selection opens the project import window, where a project folder is picked and opened
 * (the presenter closes its project first).
 */
class OpenProjectCommand implements MenuBar.Command {
    final ToolsPanel presenter;

    OpenProjectCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.importProject();
    }
}
