/*
 * Menu command that gets the DbUtils bean from the tools panel's app and runs its database
 * check-and-create call with true, ignoring the selected item.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.dbupdates.DbUtils;
import com.vaadin.ui.MenuBar;

class CreateDbCommand implements MenuBar.Command {

    final ToolsPanel presenter;

    CreateDbCommand(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void menuSelected(MenuBar.MenuItem selectedItem) {
        presenter.app.getBean(DbUtils.class).checkDbStateAndCreateDatabase(true);
    }

}
