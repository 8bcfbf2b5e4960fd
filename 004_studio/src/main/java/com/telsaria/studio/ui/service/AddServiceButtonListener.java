/*
 * Handles the Create button by asking the navigator to create a new service, taking its package
 * from the current tree selection.
 */
package com.telsaria.studio.ui.service;

import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class AddServiceButtonListener implements ClickListener {
	
	final ServicesNavigator owner;
	
	AddServiceButtonListener(ServicesNavigator owner) {
		this.owner = owner;
	}

	@Override
	public void buttonClick(ClickEvent event) {
		owner.editOrCreate(true, owner.servicesTree.getValue());
	}

}
