/*
 * Forwards clicks on the show-tables button to the panel, which loads and displays the tables with
 * a reload flag of false.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.vaadin.ui.Button;

class ShowTablesListener implements Button.ClickListener {
    final SelectTablesForMappingPanel panel;

    ShowTablesListener(SelectTablesForMappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        panel.loadTables(false);
    }
}
