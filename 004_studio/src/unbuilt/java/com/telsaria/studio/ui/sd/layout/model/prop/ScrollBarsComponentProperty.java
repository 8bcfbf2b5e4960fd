/*
 * Defines the "scrollBars" property of vertical and horizontal scroll boxes as a strict choice of
 * vertical, horizontal, both or none, with vertical as the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScrollBarsComponentProperty extends StringComponentProperty {

    private static final long serialVersionUID = -2935923981117600551L;
    /**
     * These constants are public, so other code can compare against the same strings that this
     * property stores.
     */
    public static final String VERTICAL = "vertical", HORIZONTAL = "horizontal", BOTH = "both", NONE = "none";

    public ScrollBarsComponentProperty() {
        super("scrollBars", VERTICAL, VerticalScrollBox.class, HorizontalScrollBox.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // There is no empty entry here and no null normalization of the read value; the
        // LinkedHashMap keeps the listed order.
        Map<Object, String> options = new LinkedHashMap<>();
        options.put(VERTICAL, VERTICAL);
        options.put(HORIZONTAL, HORIZONTAL);
        options.put(BOTH, BOTH);
        options.put(NONE, NONE);
        return options;
    }
}
