/*
 * Split-panel contract: a split position with its minimum and maximum, all kept as size strings, a
 * reverse flag, and a helper that turns such strings into a size with a unit.
 */
package com.telsaria.studio.ui.sd.layout.gui;

import com.vaadin.server.SizeWithUnit;
import com.vaadin.server.Sizeable;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * GUI split component editor class.
 */
public interface Split extends GuiComponent, Container, AlignNotSupported, MarginNotSupported, GuiComponent.HasIcon64,
        GuiComponent.HasCaptionAndDescription64 {

    String getComponentSplitPosition();

    void setComponentSplitPosition(String width);

    String getComponentMaxSplitPosition();

    void setComponentMaxSplitPosition(String width);

    String getComponentMinSplitPosition();

    void setComponentMinSplitPosition(String width);

    boolean isReversePosition();

    void setReversePosition(boolean reverse);

    class SplitSizeWithUnit {
        @Nullable
        public static SizeWithUnit parseStringSize(String s, boolean allowedWithoutUnit) {
            if (StringUtils.isBlank(s)) {
                return null;
            }
            s = s.trim();

            final float size;
            final Sizeable.Unit unit;
            if (s.endsWith("px")) {
                // Float.parseFloat throws NumberFormatException on a malformed number, and it
                // reaches the caller.
                size = Float.parseFloat(s.substring(0, s.indexOf("px")));
                unit = Sizeable.Unit.PIXELS;
            } else if (s.endsWith("%")) {
                size = Float.parseFloat(s.substring(0, s.indexOf("%")));
                unit = Sizeable.Unit.PERCENTAGE;
            } else {
                if (allowedWithoutUnit) {
                    size = Float.parseFloat(s);
                    unit = Sizeable.Unit.PERCENTAGE;
                } else {
                    throw new IllegalArgumentException("Invalid size argument: \"" + s + "\"");
                }
            }
            return new SizeWithUnit(size, unit);
        }
    }
}
