package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Forwards the menu selection to presenter.importProject; the item is ignored.
 */
class ImportProjectCommand implements MenuBar.Command {
    final ToolsPanel presenter;

    ImportProjectCommand(ToolsPanel p) {
        presenter = p;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem e) {
        presenter.importProject();
    }
}
