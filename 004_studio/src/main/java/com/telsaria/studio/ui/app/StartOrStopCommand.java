package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that calls start on the owner; the selected item is ignored.
 */
class StartOrStopCommand implements MenuBar.Command {
    final ToolsPanel owner;

    StartOrStopCommand(ToolsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        owner.start();
    }
}
