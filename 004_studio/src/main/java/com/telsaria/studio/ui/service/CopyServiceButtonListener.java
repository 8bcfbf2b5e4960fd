/*
 * Handles a button click by passing the tree's selected value to the navigator's remove
 * confirmation, which acts only on a service entry.
 */
package com.telsaria.studio.ui.service;

import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class CopyServiceButtonListener implements ClickListener {
	
	final ServicesNavigator owner;
	
	CopyServiceButtonListener(ServicesNavigator owner) {
		this.owner = owner;
	}

	@Override
	public void buttonClick(ClickEvent event) {
		owner.confirmRemove(owner.servicesTree.getValue());
	}

}
