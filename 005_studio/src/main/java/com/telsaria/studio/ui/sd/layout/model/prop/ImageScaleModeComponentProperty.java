/*
 * Presents an Image's scale mode as a STRICT choice among every Image.ScaleMode constant, with a
 * default of NONE. The options are built once in the constructor, in enum order, with each
 * constant mapped to its toString text. Values are set by parsing their string form with
 * ScaleMode.parse. XML reading parses the attribute named after the property.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class ImageScaleModeComponentProperty extends ComponentProperty {

	/**
	 * LinkedHashMap keeps the enum declaration order for the option list.
	 */
	private Map<Object, String> options = new LinkedHashMap<>();

	public ImageScaleModeComponentProperty() {
		super("scaleMode", ComponentProperty.Type.OBJECT, Image.ScaleMode.NONE, Image.class);

		for (Image.ScaleMode scaleMode : Image.ScaleMode.values()) {
			options.put(scaleMode, scaleMode.toString());
		}
	}

	@Override
	public Object getValue(Component component) {
		if (component instanceof Image) {
			Image image = (Image) component;
			return image.getScaleMode();
		}
		return null;
	}

	@Override
	public void setValue(Component component,
						 Object value)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Null values and non-Image components are ignored, so the current mode stays unchanged.
		if ((component instanceof Image) && (value != null)) {
			Image image = (Image) component;
			Image.ScaleMode scaleMode = Image.ScaleMode.parse(value.toString());
			image.setScaleMode(scaleMode);
		}
	}

	@Override
	public Image.ScaleMode fromXml(Element element) {
		return Image.ScaleMode.parse(element.getAttribute(getProperty()));
	}

	@Override
	public OptionsType getOptionsType() {
		return ComponentProperty.OptionsType.STRICT;
	}

	@Override
	public Map<Object, String> getOptions(Component component, Screen screen) {
		// The same map instance is returned for every component and screen.
		return options;
	}
}
