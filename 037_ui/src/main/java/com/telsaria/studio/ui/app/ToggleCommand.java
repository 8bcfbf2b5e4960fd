package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.HelpPanelVisibleEvent;
import com.vaadin.ui.MenuBar;

/**
 * Posts a HelpPanelVisibleEvent with the presenter as source and the menu item's checked state.
 */
class ToggleCommand implements MenuBar.Command {

    final ToolsPanel presenter;

    ToggleCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.app.getBean(EventEngine.class).post(new HelpPanelVisibleEvent(presenter, selectedItem.isChecked()));
    }

}
