/*
 * Decides whether a component's height or width counts as undefined. That is the case when the
 * size equals SizeValue.SIZE_UNDEFINED, or when the component implements the matching
 * FixedUndefined interface and its size equals the undefined size that interface reports.
 */
package com.telsaria.studio.ui.util;

import com.telsaria.studio.ui.sd.layout.gui.FixedUndefinedHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedUndefinedWidth;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.ui.Component;

public class SizeChecks {

    public static boolean isUndefinedHeight(Component component) {
        // Wraps size and unit together so the comparison covers both.
        SizeValue sizeValue = new SizeValue(component.getHeight(), component.getHeightUnits());
        return sizeValue.equals(SizeValue.SIZE_UNDEFINED)
                || component instanceof FixedUndefinedHeight &&
                sizeValue.equals(((FixedUndefinedHeight)component).getUndefinedHeight());
    }

    public static boolean isUndefinedWidth(Component component) {
        SizeValue sizeValue = new SizeValue(component.getWidth(), component.getWidthUnits());
        return sizeValue.equals(SizeValue.SIZE_UNDEFINED)
                || component instanceof FixedUndefinedWidth &&
                sizeValue.equals(((FixedUndefinedWidth)component).getUndefinedWidth());
    }
}
