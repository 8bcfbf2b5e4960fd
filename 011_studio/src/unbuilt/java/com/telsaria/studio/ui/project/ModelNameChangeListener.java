/*
 * Stops the owner window from filling in the model class name by itself once that field changes
 * while programmaticUpdates is zero.
 */
package com.telsaria.studio.ui.project;

import com.vaadin.data.Property;

public class ModelNameChangeListener implements Property.ValueChangeListener {
	final PluginGenerationWindow owner;
	
	protected ModelNameChangeListener(PluginGenerationWindow owner) {
		this.owner = owner;
	}
	
	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		if (owner.programmaticUpdates == 0) {
			owner.autoModelName = false;
		}
	}
}
