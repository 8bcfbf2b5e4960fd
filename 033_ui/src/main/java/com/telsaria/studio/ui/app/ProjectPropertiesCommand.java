package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.GoToProjectProperties;
import com.vaadin.ui.MenuBar;

/**
 * Asks the navigator for the project properties (GoToProjectProperties); the item is ignored.
 */
class ProjectPropertiesCommand implements MenuBar.Command {
    final ToolsPanel presenter;

    ProjectPropertiesCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.app.getBean(EventEngine.class).post(new GoToProjectProperties());
    }
}
