/*
 * Filter that hands each item to the owning dialog's checkStatusFilter, reached through the toggle
 * listener, and reports that it depends only on the _STATUS_ property.
 */
package com.telsaria.studio.ui.dbstatus;

import com.vaadin.data.Container;
import com.vaadin.data.Item;

class StatusContainerFilter implements Container.Filter {
	final FilterToggleListener toggle;

	StatusContainerFilter(FilterToggleListener listener) {
		toggle = listener;
	}

	@Override
	public boolean passesFilter(Object itemId, Item item) {
		return this.toggle.owner.checkStatusFilter(item);
	}

	@Override
	public boolean appliesToProperty(Object propertyId) {
		return "_STATUS_".equals(propertyId);
	}
}
