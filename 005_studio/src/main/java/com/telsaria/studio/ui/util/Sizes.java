/*
 * Tells whether a component's height or width is undefined, by pairing the size with its unit and
 * comparing that pair to SizeValue.SIZE_UNDEFINED.
 */
package com.telsaria.studio.ui.util;

import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.ui.Component;

public class Sizes {

    public static boolean isHeightUndefined(Component component) {
        final SizeValue height = new SizeValue(component.getHeight(), component.getHeightUnits());
        return height.equals(SizeValue.SIZE_UNDEFINED);
    }

    public static boolean isWidthUndefined(Component component) {
        final SizeValue width = new SizeValue(component.getWidth(), component.getWidthUnits());
        return width.equals(SizeValue.SIZE_UNDEFINED);
    }

}
