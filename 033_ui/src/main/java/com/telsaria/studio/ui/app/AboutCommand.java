/*
 * Menu command whose every selection calls showAbout on the ToolsPanel passed in; the clicked item
 * is not read.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

class AboutCommand implements MenuBar.Command {
    final ToolsPanel presenter;

    AboutCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.showAbout();
    }
}
