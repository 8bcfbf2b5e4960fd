/*
 * Maps an Image's scale mode to the designer as a strict choice among all Image.ScaleMode
 * constants, with NONE as the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

public class ImageScaleModeComponentProperty extends ComponentProperty {
	/**
	 * Built once per instance; the LinkedHashSet keeps the enum's declaration order for the option
	 * list.
	 */
	private Set<Object> options = StreamEx.of(Image.ScaleMode.values())
			.collect(Collectors.toCollection(LinkedHashSet::new));

	public ImageScaleModeComponentProperty() {
		super("scaleMode", Type.OBJECT, Image.ScaleMode.NONE, Image.class);
	}

	@Override
	public Object getValue(Component component) {
		if (component instanceof Image)
			return ((Image) component).getScaleMode();
		else
			return null;
	}

	/**
	 * Null values are ignored; any other value is parsed from its string form, so both enum
	 * constants and their names work.
	 */
	@Override
	public void setValue(Component component, Object value) {
		if (component instanceof Image && value != null)
			((Image) component).setScaleMode(Image.ScaleMode.parse(value.toString()));
	}

	/**
	 * Reads the attribute named by getProperty() and leaves its conversion to
	 * Image.ScaleMode.parse.
	 */
	@Override
	public Image.ScaleMode fromXml(XmlTag tag) {
		return Image.ScaleMode.parse(tag.getAttributeValue(getProperty()));
	}

	@Override
	public OptionsType getOptionsType() {
		return OptionsType.STRICT;
	}

	@Override
	public Collection<Object> getOptions(Component component, Screen screen) {
		return options;
	}
}
