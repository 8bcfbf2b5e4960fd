/*
 * Menu command that fetches an OpenProjectDialog from the controller's injector at selection time
 * and passes it to the controller's window opener.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.project.OpenProjectDialog;
import com.vaadin.ui.MenuBar;

class OpenProjectCommand implements MenuBar.Command {
    final ServerController presenter;

    OpenProjectCommand(ServerController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.windowOpener.open(presenter.injector.getInstance(OpenProjectDialog.class));
    }
}
