/*
 * Opens the filter-properties dialog from a property panel and reports the edited condition back
 * through a CommitListener. editProperty must come first: it stores the listener and loads the
 * value, then shows the window. commit then passes the base dialog's condition object to that
 * listener.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertiesCondition;
import com.vaadin.ui.Component;

/**
 * Property-panel variant that hands the result to the commit listener.
 */
public class FilterPropertiesConditionPropertyEditor extends FilterPropertiesConditionEditor implements ObjectPropertyHandler {
	private CommitListener commitListener;

	public FilterPropertiesConditionPropertyEditor(Component component, Screen screen) {
		super(component, screen);
	}

	@Override
	public void editProperty(Object value, CommitListener commitListener) {
		this.commitListener = commitListener;
		if (editProperties((FilterPropertiesCondition) value)) {
			// The window is added only after the fields are loaded, so it opens showing the
			// current values.
			MainUi.getCurrentMainUi().addWindow(this);
			focus();
		}
	}

	@Override
	protected void commit() {
		super.commit();
		// The listener receives the same condition instance the base class loaded and updated, not
		// a copy.
		commitListener.commitValue(getValue());
	}

	@Override
	public void setTitle(String title) {
		// Titles are shown as the window caption.
		setCaption(title);
	}
}
