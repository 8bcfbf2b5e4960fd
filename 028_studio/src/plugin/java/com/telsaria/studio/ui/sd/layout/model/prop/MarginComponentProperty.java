/*
 * Edits a layout margin as a string: "true" or "false" for all four sides, or four booleans in
 * top, right, bottom, left order separated by commas or semicolons. getMarginInfo parses that text
 * into a MarginInfo, and getStringValue turns a MarginInfo back into the shortest form. The
 * outerMargin variant is also accepted on MarginNotSupported components and is reset to "false"
 * when a group box is switched to show as a panel.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.MarginNotSupported;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class MarginComponentProperty extends StringComponentProperty {

	public static final String OUTER_MARGIN = "outerMargin";

	public MarginComponentProperty(String property, Class<?>... componentClasses) {
		super(property, "false", componentClasses);
	}

	/**
	 * Components that are not MarginHandlers always read as "false", which matches the default.
	 */
	@Override
	protected String getStringValue(Component component) {
		if (component instanceof Layout.MarginHandler) {
			return getStringValue(((Layout.MarginHandler) component).getMargin());
		} else {
			return "false";
		}
	}

	/**
	 * Null, empty and malformed values such as three parts are ignored, so the current margin
	 * stays unchanged.
	 */
	@Override
	public void setValue(Component component, Object value) {
		if (!(component instanceof Layout.MarginHandler) || value == null || "".equals(value))
			return;

		MarginInfo marginInfo = getMarginInfo(value.toString());
		if (marginInfo != null) {
			((Layout.MarginHandler) component).setMargin(marginInfo);
		}
	}

	/**
	 * Components marked MarginNotSupported accept only the outerMargin variant.
	 */
	@Override
	public boolean isValid(Class componentClass) {
		return super.isValid(componentClass) &&
				!(MarginNotSupported.class.isAssignableFrom(componentClass)
						&& !OUTER_MARGIN.equals(getProperty()));
	}

	/**
	 * Two strings are equal if their parts match, whatever the separators, so
	 * "true,false,true,false" equals "true;false;true;false". Spacing is not trimmed here, so "
	 * false" and "false" still differ.
	 */
	@Override
	public boolean isSameValues(Object oldValue, Object newValue) {
		if (oldValue instanceof String && newValue instanceof String) {
			return Arrays.equals(((String) oldValue).split("[,;]"), ((String) newValue).split("[,;]"));
		}
		return super.isSameValues(oldValue, newValue);
	}

	@Override
	public void otherPropertyChanged(ComponentProperty property, Object newValue, Object oldValue, ValueHolder valueHolder, Component component, Screen screen) {
		// Showing the group box as a panel turns the outer margin off; setting it back to false
		// leaves the margin as it is.
		if (OUTER_MARGIN.equals(getProperty()) && property == GuiComponentProperties.GROUPBOX_SHOW_AS_PANEL) {
			if (Boolean.TRUE.equals(newValue)) {
				valueHolder.setValue("false");
			}
		}
	}

	/**
	 * Parts are trimmed, and Boolean.parseBoolean treats anything but a case-insensitive "true" as
	 * false. For example, "true; false,true ,x" gives top true, right false, bottom true and left
	 * false. Without a separator, a single value applies to all sides, and a separated string
	 * without exactly four parts gives null.
	 */
	public static MarginInfo getMarginInfo(String marginString) {
		MarginInfo marginInfo = null;

		if (marginString.contains(";") || marginString.contains(",")) {
			String[] split = marginString.split("[;,]");
			if (split.length != 4) {
				return null;
			}

			marginInfo = new MarginInfo(
					Boolean.parseBoolean(StringUtils.trimToEmpty(split[0])),
					Boolean.parseBoolean(StringUtils.trimToEmpty(split[1])),
					Boolean.parseBoolean(StringUtils.trimToEmpty(split[2])),
					Boolean.parseBoolean(StringUtils.trimToEmpty(split[3]))
			);
		} else {
			marginInfo = new MarginInfo(Boolean.parseBoolean(marginString));
		}
		return marginInfo;
	}

	/**
	 * All sides set gives "true" and none set gives "false"; for a mixed margin with only top and
	 * bottom, it gives "true,false,true,false".
	 */
	public static String getStringValue(MarginInfo marginInfo) {
		if (marginInfo.hasTop() && marginInfo.hasRight() && marginInfo.hasBottom() && marginInfo.hasLeft()) {
			return "true";
		} else if (!marginInfo.hasTop() && !marginInfo.hasRight() && !marginInfo.hasBottom() && !marginInfo.hasLeft()) {
			return "false";
		} else {
			return marginInfo.hasTop() + "," + marginInfo.hasRight() + "," + marginInfo.hasBottom() + "," + marginInfo.hasLeft();
		}
	}
}
