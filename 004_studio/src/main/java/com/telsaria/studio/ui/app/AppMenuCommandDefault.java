package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that calls restart on the owner; the selected item is ignored.
 */
class AppMenuCommandDefault implements MenuBar.Command {
    final ToolsPanel owner;

    AppMenuCommandDefault(ToolsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        owner.restart();
    }
}
