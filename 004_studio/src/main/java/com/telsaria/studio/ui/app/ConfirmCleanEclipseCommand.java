package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that calls removeEclipseFiles on the owner; the selected item is ignored.
 */
class ConfirmCleanEclipseCommand implements MenuBar.Command {
    final ToolsPanel owner;

    ConfirmCleanEclipseCommand(ToolsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        owner.removeEclipseFiles();
    }
}
