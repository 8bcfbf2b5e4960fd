package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.settings.StudioSettingsPage;
import com.vaadin.ui.MenuBar;

/**
 * Opens the studio settings page in the page container; the item is ignored.
 */
class SettingsCommand implements MenuBar.Command {
    final ToolsPanel presenter;

    SettingsCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.app.getBean(PageContainer.class).openPage(presenter.app.getBean(StudioSettingsPage.class));
    }
}
