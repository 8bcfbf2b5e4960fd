/*
 * Menu command that forwards any selection to the tools panel's openLog, without looking at which
 * item was chosen.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

class OpenLogCommand implements MenuBar.Command {

    final ToolsPanel presenter;

    OpenLogCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.openLog();
    }
}
