/*
 * Stops the owner window from filling in the class name by itself once that field changes while
 * programmaticUpdates is zero.
 */
package com.telsaria.studio.ui.project;

import com.vaadin.data.Property;

public class ClassNameChangeListener implements Property.ValueChangeListener {
	final PluginGenerationWindow owner;
	protected ClassNameChangeListener(PluginGenerationWindow owner) {
		this.owner = owner;
	}
	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		if (owner.programmaticUpdates == 0) {
			owner.autoClassName = false;
		}
	}
}
