package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Menu command that deploys through the tools panel; the selected item is ignored.
 */
class PresenterMenuCommandY implements MenuBar.Command {

    final ToolsPanel presenter;

    PresenterMenuCommandY(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.deployProject();
    }

}
