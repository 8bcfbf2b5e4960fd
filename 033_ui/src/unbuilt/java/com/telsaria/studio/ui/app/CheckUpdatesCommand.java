package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Forwards the menu selection to presenter.checkForUpdates; the item is ignored.
 */
class CheckUpdatesCommand implements MenuBar.Command {
    final MainPresenter presenter;

    CheckUpdatesCommand(MainPresenter p) {
        presenter = p;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem e) {
        presenter.checkForUpdates();
    }
}
