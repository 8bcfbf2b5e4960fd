/*
 * Menu command that calls the tools panel's restart method, ignoring which menu item was selected.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

class RestartCommand implements MenuBar.Command {

    final ToolsPanel presenter;

    RestartCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.restart();
    }
}
