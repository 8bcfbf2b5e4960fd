package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Forwards the menu selection to the tools panel's About dialog, which runs the update check; the item
 * is ignored.
 */
class CheckUpdatesCommand implements MenuBar.Command {
    final ToolsPanel presenter;

    CheckUpdatesCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.showAbout();
    }
}
