/*
 * Switches status filtering on the owning dialog's table: on adds a StatusContainerFilter and
 * clears the status select, and off removes every container filter and calls setStatus(false).
 */
package com.telsaria.studio.ui.dbstatus;

import com.vaadin.data.Property;

class FilterToggleListener implements Property.ValueChangeListener {

	final DbStatusDialog owner;

	FilterToggleListener(DbStatusDialog dbStatusDialog) {
		this.owner = dbStatusDialog;
	}

	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		if ((Boolean) event.getProperty().getValue()) {
			owner.table.addContainerFilter(new StatusContainerFilter(this));
			owner.statusSelect.setValue(null);
		} else {
			owner.table.removeAllContainerFilters();
			owner.setStatus(false);
		}
	}
}
