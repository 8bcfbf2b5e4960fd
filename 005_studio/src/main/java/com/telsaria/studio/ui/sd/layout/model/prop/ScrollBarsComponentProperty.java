/*
 * Defines the scrollBars string property for vertical and horizontal scroll boxes, limited to four
 * fixed values with vertical as the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScrollBarsComponentProperty extends StringComponentProperty {
    private static final long serialVersionUID = -2935923981117600551L;

    /**
     * Each constant serves both as the stored value and as its option label.
     */
    public static final String VERTICAL = "vertical";
    public static final String HORIZONTAL = "horizontal";
    public static final String BOTH = "both";
    public static final String NONE = "none";

    public ScrollBarsComponentProperty() {
        // The property applies to both scroll box classes passed here.
        super("scrollBars", VERTICAL, VerticalScrollBox.class, HorizontalScrollBox.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // Insertion order keeps the options as vertical, horizontal, both, none.
        Map<Object, String> result = new LinkedHashMap<>();
        result.put(VERTICAL, VERTICAL);
        result.put(HORIZONTAL, HORIZONTAL);
        result.put(BOTH, BOTH);
        result.put(NONE, NONE);
        return result;
    }
}
