/*
 * Menu command that calls the tools panel's exit method, whichever menu item was selected.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

class ExitCommand implements MenuBar.Command{

    final ToolsPanel presenter;

    ExitCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.exit();
    }
}
