package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that forwards every selection to the owning panel's hotdeployProject.
 */
class HotDeployAppCommand implements MenuBar.Command {
    final ToolsPanel owner;

    HotDeployAppCommand(ToolsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        owner.hotdeployProject();
    }
}
