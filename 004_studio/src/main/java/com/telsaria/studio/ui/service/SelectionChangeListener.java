/*
 * Recomputes which navigator buttons are enabled whenever the tree selection changes, so their
 * state follows the newly selected entry.
 */
package com.telsaria.studio.ui.service;

import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;

class SelectionChangeListener implements ValueChangeListener {

	final ServicesNavigator owner;
    
    SelectionChangeListener(ServicesNavigator owner) {
    	this.owner = owner;
	}

	@Override
	public void valueChange(Property.ValueChangeEvent event) {
        owner.refreshButtons();
	}
}
