/*
 * Menu command that calls cleanProject on the tools panel whenever it is selected; the chosen menu
 * item is not used.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

class PresenterMenuCommandC implements MenuBar.Command {

    final ToolsPanel presenter;

    PresenterMenuCommandC(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.cleanProject();
    }    
    
}
