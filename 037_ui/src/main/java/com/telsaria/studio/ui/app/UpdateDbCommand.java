/*
 * Menu command that gets the DbUtils bean from the tools panel's app and runs its database update,
 * ignoring the selected item.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.dbupdates.DbUtils;
import com.vaadin.ui.MenuBar;

class UpdateDbCommand implements MenuBar.Command {

    final ToolsPanel presenter;

    UpdateDbCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.app.getBean(DbUtils.class).updateDatabase();
    }
}
