/*
 * Opens a service in the designer when its tree entry is double-clicked, reacting only to service
 * entries and not to package nodes.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.serviced.ServiceDesignPage;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ItemClickEvent.ItemClickListener;

class ItemDoubleClickHandler implements ItemClickListener {

	final ServicesNavigator owner;
	
	ItemDoubleClickHandler(ServicesNavigator owner) {
        this.owner = owner;
    }

	@Override
	public void itemClick(ItemClickEvent event) {
	        if (event.isDoubleClick() && event.getItemId() instanceof ServiceItem) {
	            ServiceItem item = (ServiceItem) event.getItemId();

	            // The check is by reference: if the page shown already edits this very service
	            // object, the double-click does nothing, so that designer is not reopened.
	            boolean openedInEditor = owner.currentView instanceof ServiceDesignPage &&
						((ServiceDesignPage) owner.currentView).getService() == item.getService();

	            if (!openedInEditor)
	                owner.editOrCreate(false, item);
	        }
	}
    
}
