package com.telsaria.studio.ui.app;

import com.vaadin.ui.MenuBar;

/**
 * Publishes a ToggleEvent with the presenter as source and the menu item's checked state.
 */
class ToggleCommand implements MenuBar.Command {

    final ServerController presenter;

    ToggleCommand(ServerController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.eventBus.publish(new com.telsaria.studio.common.event.ToggleEvent(presenter, selectedItem.isChecked()));
    }

}
