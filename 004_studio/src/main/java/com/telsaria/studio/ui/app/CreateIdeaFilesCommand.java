/*
 * Menu command that calls createIdeaFiles on the owning ToolsPanel for every selection; the
 * selected item is ignored.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

class CreateIdeaFilesCommand implements MenuBar.Command {
    final ToolsPanel owner;

    CreateIdeaFilesCommand(ToolsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        owner.createIdeaFiles();
    }
}
