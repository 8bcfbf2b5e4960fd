package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that stops the project's polymer serve.
 */
class DisableAutoSaveCommand implements MenuBar.Command {

    final ToolsPanel presenter;

    DisableAutoSaveCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.stopPolymerServe();
    }
}
