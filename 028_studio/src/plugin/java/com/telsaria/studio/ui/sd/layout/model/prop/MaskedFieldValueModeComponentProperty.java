/*
 * A strict string choice for a MaskedField's value mode among "", "clear" and "masked", with
 * "clear" as the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.MaskedField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class MaskedFieldValueModeComponentProperty extends StringComponentProperty {

	/**
	 * The empty option comes first so the mode can be left unset; the set is filled once in the
	 * constructor and returned as is.
	 */
	private Set<Object> options = new LinkedHashSet<>();

	public MaskedFieldValueModeComponentProperty() {
		super("valueMode", "clear", MaskedField.class);
		options.add("");
		options.add("clear");
		options.add("masked");
	}

	@Override
	public OptionsType getOptionsType() {
		return OptionsType.STRICT;
	}

	@Override
	public Collection<Object> getOptions(Component component, Screen screen) {
		return options;
	}

	/**
	 * Null becomes "" so it matches the empty option.
	 */
	@Override
	protected String getStringValue(Component component) {
		return Strings.nullToEmpty(super.getStringValue(component));
	}
}
