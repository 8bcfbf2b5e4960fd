package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Forwards the menu selection to presenter.exportProject; the item is ignored.
 */
class ExportProjectCommand implements MenuBar.Command {
    final MainPresenter presenter;

    ExportProjectCommand(MainPresenter p) {
        presenter = p;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem e) {
        presenter.exportProject();
    }
}
