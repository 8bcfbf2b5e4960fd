/*
 * Filters the panel's table rows by the text typed into the name filter field.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.vaadin.data.Property;

class TableFilterListener implements Property.ValueChangeListener {

    final SelectTablesForMappingPanel panel;

    TableFilterListener(SelectTablesForMappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String filterString = (String) event.getProperty().getValue();
        // The old filter on the table column is dropped first so filters do not pile up. The new
        // text then matches anywhere in the name, ignoring case, so "ord" keeps "ORDERS" and
        // "sales_order".
        panel.entityBeans.removeContainerFilters("table");
        panel.entityBeans.addContainerFilter("table", filterString, true, false);
    }
}
