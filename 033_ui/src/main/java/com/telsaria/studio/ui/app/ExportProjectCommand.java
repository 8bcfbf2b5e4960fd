package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Forwards the menu selection to presenter.zipProject; the item is ignored.
 */
class ExportProjectCommand implements MenuBar.Command {
    final ToolsPanel presenter;

    ExportProjectCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.zipProject();
    }
}
