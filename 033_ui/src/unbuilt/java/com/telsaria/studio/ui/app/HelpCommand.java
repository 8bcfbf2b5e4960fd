package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Forwards the menu selection to presenter.showHelp; the item is ignored.
 */
class HelpCommand implements MenuBar.Command {
    final MainPresenter presenter;

    HelpCommand(MainPresenter p) {
        presenter = p;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem e) {
        presenter.showHelp();
    }
}
