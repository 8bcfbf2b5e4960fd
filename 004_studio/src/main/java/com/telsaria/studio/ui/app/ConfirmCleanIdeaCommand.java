package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that calls removeIdeaFiles on the owner; the selected item is ignored.
 */
class ConfirmCleanIdeaCommand implements MenuBar.Command {
    final ToolsPanel owner;

    ConfirmCleanIdeaCommand(ToolsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        owner.removeIdeaFiles();
    }
}
