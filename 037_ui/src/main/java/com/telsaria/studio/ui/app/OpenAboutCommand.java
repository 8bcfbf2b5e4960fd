package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that calls the tools panel's showAbout.
 */
class OpenAboutCommand implements MenuBar.Command {

    final ToolsPanel presenter;

    OpenAboutCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.showAbout();
    }
}
