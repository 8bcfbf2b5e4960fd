/*
 * Handles the show-tables button by asking the panel for a table load with loadComplete set to
 * false; a slow result then lets the user choose a complete load.
 */
package com.telsaria.studio.ui.selecttables;

import com.telsaria.studio.ui.dbfirst.selecttables.SelectTablesForMappingPanel;
import com.vaadin.ui.Button;

class ShowTablesClickListener implements Button.ClickListener {

    final SelectTablesForMappingPanel panel;

    ShowTablesClickListener(SelectTablesForMappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        panel.loadTables(false);
    }
}
