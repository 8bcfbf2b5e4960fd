/*
 * Handles the Edit button by asking the navigator to open the selected tree entry in the service
 * designer, without creating anything.
 */
package com.telsaria.studio.ui.service;

import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class EditServiceButtonListener implements ClickListener {
	
	final ServicesNavigator owner;
	
	EditServiceButtonListener(ServicesNavigator owner) {
		this.owner = owner;
	}

	@Override
	public void buttonClick(ClickEvent event) {
		owner.editOrCreate(false, owner.servicesTree.getValue());
	}

}
