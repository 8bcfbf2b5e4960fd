package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Forwards the menu selection to presenter.showSettings; the item is ignored.
 */
class SettingsCommand implements MenuBar.Command {
    final MainPresenter presenter;

    SettingsCommand(MainPresenter p) {
        presenter = p;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem e) {
        presenter.showSettings();
    }
}
