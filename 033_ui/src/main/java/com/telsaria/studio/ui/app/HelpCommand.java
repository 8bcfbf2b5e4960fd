/*
 * On each selection, looks up the EventEngine bean through the presenter's app and posts a new
 * HelpPanelVisibleEvent whose source is the presenter, with the flag set to true.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.HelpPanelVisibleEvent;
import com.vaadin.ui.MenuBar;

/**
 * Shows the help panel (posts HelpPanelVisibleEvent); the item is ignored.
 */
class HelpCommand implements MenuBar.Command {
    final ToolsPanel presenter;

    HelpCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.app.getBean(EventEngine.class).post(new HelpPanelVisibleEvent(presenter, true));
    }
}
