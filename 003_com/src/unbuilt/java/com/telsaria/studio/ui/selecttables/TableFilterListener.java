/*
 * Filters the grid rows as the user types: it removes the previous filter on the bean property
 * "table" and adds a case-insensitive filter that matches the new text anywhere in the name, not
 * only as a prefix, so only one name filter is active at a time.
 */
package com.telsaria.studio.ui.selecttables;

import com.telsaria.studio.ui.dbfirst.selecttables.SelectTablesForMappingPanel;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;

class TableFilterListener implements ValueChangeListener {

    final SelectTablesForMappingPanel panel;

    TableFilterListener(SelectTablesForMappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String filter = (String) event.getProperty().getValue();

        panel.tableItems.removeContainerFilters("table");
        panel.tableItems.addContainerFilter("table", filter, true, false);
    }
}
