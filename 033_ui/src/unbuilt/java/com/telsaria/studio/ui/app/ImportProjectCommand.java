package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Forwards the menu selection to presenter.importProject; the item is ignored.
 */
class ImportProjectCommand implements MenuBar.Command {
    final MainPresenter presenter;

    ImportProjectCommand(MainPresenter p) {
        presenter = p;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem e) {
        presenter.importProject();
    }
}
