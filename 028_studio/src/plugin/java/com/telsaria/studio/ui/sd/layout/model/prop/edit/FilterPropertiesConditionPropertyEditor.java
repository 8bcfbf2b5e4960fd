package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertiesCondition;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

/**
 * Property-panel variant that writes the result back to the given form field.
 */
public class FilterPropertiesConditionPropertyEditor extends FilterPropertiesConditionEditor implements ObjectPropertyHandler {
	private Field field;

	public FilterPropertiesConditionPropertyEditor(Component component, Screen screen) {
		super(component, screen);
	}

	@Override
	public void editProperty(Object value, Field field) {
		this.field = field;
		// editProperties always returns true, so the window always opens.
		if (editProperties((FilterPropertiesCondition) value)) {
			MainUi.getCurrentMainUi().addWindow(this);
			focus();
		}
	}

	@Override
	protected void commit() {
		super.commit();
		FormHelper.setPropertyValue(field, getValue());
	}
}
