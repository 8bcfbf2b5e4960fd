/*
 * Menu command that calls the tools panel's openSupport method, ignoring which menu item was
 * selected.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

class OpenSupportCommand implements MenuBar.Command {

    final ToolsPanel presenter;

    OpenSupportCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.openSupport();
    }
}
