package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that starts polymer serve for the project's polymer client.
 */
class EnableAutoSaveCommand implements MenuBar.Command {
    final ToolsPanel presenter;

    EnableAutoSaveCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.startPolymerServe();
    }
}
