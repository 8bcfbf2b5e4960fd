/*
 * Menu command that gets both the StudioSettingsPage bean and the PageContainer bean through the
 * tools panel's app, then opens the settings page in that container.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.settings.StudioSettingsPage;
import com.vaadin.ui.MenuBar;

class PresenterMenuCommandP implements MenuBar.Command {

    final ToolsPanel presenter;

    PresenterMenuCommandP(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.app.getBean(PageContainer.class).openPage(presenter.app.getBean(StudioSettingsPage.class));
    }       
}
