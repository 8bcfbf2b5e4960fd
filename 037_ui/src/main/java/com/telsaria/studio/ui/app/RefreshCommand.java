/*
 * Menu command that calls the tools panel's refresh method, ignoring which menu item was selected.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

class RefreshCommand implements MenuBar.Command {

    final ToolsPanel presenter;

    RefreshCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.refresh();
    }
}
