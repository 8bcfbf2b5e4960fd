/*
 * Menu command that calls restart on the tools panel, the same call PresenterButtonClickHandlerB
 * makes for its button.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

class PresenterMenuCommandX implements MenuBar.Command {

    final ToolsPanel presenter;

    PresenterMenuCommandX(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.restart();
    }

}
