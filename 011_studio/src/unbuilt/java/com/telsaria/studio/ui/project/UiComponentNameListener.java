/*
 * Fills the owner's class name field with the typed component name capitalized, and its model name
 * field with that plus "Model", each only while its auto flag is still set.
 */
package com.telsaria.studio.ui.project;

import com.vaadin.event.FieldEvents;

import org.apache.commons.lang.StringUtils;

public class UiComponentNameListener implements FieldEvents.TextChangeListener {
	final PluginGenerationWindow owner;
	
	protected UiComponentNameListener(PluginGenerationWindow owner) {
		this.owner = owner;
	}

	@Override
	public void textChange(FieldEvents.TextChangeEvent event) {
		String text = event.getText();
		
		// Raising the counter around the setValue calls makes the class and model name listeners
		// treat these changes as programmatic, so auto-naming stays on; typing "chart" sets
		// "Chart" and "ChartModel".
		owner.programmaticUpdates++;
		
		if (owner.autoClassName) {
			owner.classNameField.setValue(StringUtils.capitalize(text));
		}
		if (owner.autoModelName) {
			owner.modelClassNameField.setValue(StringUtils.capitalize(text) + "Model");
		}
		
		owner.programmaticUpdates--;
	}
}
