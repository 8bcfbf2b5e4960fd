/*
 * Menu command that calls importProject on the ToolsPanel given at construction for every
 * selection, without reading the selected item.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

class ImportProjectCommand implements MenuBar.Command {
    final ToolsPanel presenter;

    ImportProjectCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.importProject();
    }
}
