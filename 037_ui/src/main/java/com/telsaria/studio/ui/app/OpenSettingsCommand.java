package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.settings.StudioSettingsPage;
import com.vaadin.ui.MenuBar;

/**
 * Menu command that opens the studio settings page in the page container.
 */
class OpenSettingsCommand implements MenuBar.Command {

    final ToolsPanel presenter;

    OpenSettingsCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.app.getBean(PageContainer.class).openPage(presenter.app.getBean(StudioSettingsPage.class));
    }
}
