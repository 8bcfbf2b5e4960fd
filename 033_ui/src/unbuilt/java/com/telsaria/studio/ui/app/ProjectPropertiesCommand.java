package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Forwards the menu selection to presenter.showProjectProperties; the item is ignored.
 */
class ProjectPropertiesCommand implements MenuBar.Command {
    final MainPresenter presenter;

    ProjectPropertiesCommand(MainPresenter p) {
        presenter = p;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem e) {
        presenter.showProjectProperties();
    }
}
