/*
 * Menu command that calls cleanProject on the owning ToolsPanel for every selection; the selected
 * item is ignored.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

class CleanProjectCommand implements MenuBar.Command {
    final ToolsPanel owner;

    CleanProjectCommand(ToolsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        owner.cleanProject();
    }
}
