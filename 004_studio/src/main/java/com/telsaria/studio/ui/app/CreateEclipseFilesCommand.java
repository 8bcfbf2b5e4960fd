/*
 * Menu command that calls createEclipseFiles on the owning ToolsPanel for every selection; the
 * selected item is ignored.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

class CreateEclipseFilesCommand implements MenuBar.Command {
    final ToolsPanel owner;

    CreateEclipseFilesCommand(ToolsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        owner.createEclipseFiles();
    }
}
