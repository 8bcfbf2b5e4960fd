/*
 * Handles a button click by passing the tree's selected value to the navigator's
 * openInterfaceDesigner, which opens the service's source reference.
 */
package com.telsaria.studio.ui.service;

import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class RemoveServiceButtonListener implements ClickListener {
	
	final ServicesNavigator owner;
	
	RemoveServiceButtonListener(ServicesNavigator owner) {
		this.owner = owner;
	}

	@Override
	public void buttonClick(ClickEvent event) {
		owner.openInterfaceDesigner(owner.servicesTree.getValue());
	}

}
