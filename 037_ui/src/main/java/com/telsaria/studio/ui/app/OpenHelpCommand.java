/*
 * Menu command that looks up the EventEngine bean through the presenter's app each time it is
 * selected.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.HelpPanelVisibleEvent;
import com.vaadin.ui.MenuBar;

/**
 * Menu command that shows the help panel (posts HelpPanelVisibleEvent).
 */
class OpenHelpCommand implements MenuBar.Command {

    final ToolsPanel presenter;

    OpenHelpCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        // The visible flag is always true, so selecting this item can only show the panel, never
        // hide it.
        presenter.app.getBean(EventEngine.class).post(new HelpPanelVisibleEvent(presenter, true));
    }
}
