/*
 * Tells whether a Vaadin component's height or width is undefined by wrapping the size and its
 * unit in a SizeValue and comparing that with SizeValue.SIZE_UNDEFINED.
 */
package com.telsaria.studio.ui.container2;

import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.ui.Component;

public class ComponentSizes {

    public static boolean isHeightUndefined(Component c) {
        return new SizeValue(c.getHeight(), c.getHeightUnits()).equals(SizeValue.SIZE_UNDEFINED);
    }

    public static boolean isWidthUndefined(Component c) {
        return new SizeValue(c.getWidth(), c.getWidthUnits()).equals(SizeValue.SIZE_UNDEFINED);
    }
}
