package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A strict string choice for a lookup's filter mode among NO, STARTS_WITH and CONTAINS, with
 * CONTAINS as the default.
 */
public class LookupFilterModeComponentProperty extends StringComponentProperty {
	public LookupFilterModeComponentProperty(Class<?> componentClass) {
		super("filterMode", "CONTAINS", componentClass);
	}

	@Override
	public OptionsType getOptionsType() {
		return OptionsType.STRICT;
	}

	/**
	 * Builds a fresh insertion-ordered set on each call, so callers may change it freely.
	 */
	@Override
	public Collection<Object> getOptions(Component component, Screen screen) {
		Set<Object> options = new LinkedHashSet<>();

		options.add("NO");
		options.add("STARTS_WITH");
		options.add("CONTAINS");

		return options;
	}

	/**
	 * Null becomes "", so an unset mode reads as an empty string.
	 */
	@Override
	protected String getStringValue(Component component) {
		return Strings.nullToEmpty(super.getStringValue(component));
	}
}
