/*
 * Checks whether a Vaadin component's height or width is undefined. It wraps the size and its unit
 * in a SizeValue and compares that with SizeValue.SIZE_UNDEFINED through equals.
 */
package com.telsaria.studio.ui.util;

import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.ui.Component;

public class Sizes {

    public static boolean isHeightUndefined(Component component){
        SizeValue value = new SizeValue(component.getHeight(), component.getHeightUnits());
        return value.equals(SizeValue.SIZE_UNDEFINED);
    }

    public static boolean isWidthUndefined(Component component){
        SizeValue value = new SizeValue(component.getWidth(), component.getWidthUnits());
        return value.equals(SizeValue.SIZE_UNDEFINED);
    }
}
