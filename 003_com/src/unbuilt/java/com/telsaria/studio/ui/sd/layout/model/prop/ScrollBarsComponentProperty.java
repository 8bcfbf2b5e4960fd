package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A strict string property "scrollBars" for vertical and horizontal scroll boxes, defaulting to
 * VERTICAL, whose only choices are four constants. Each constant serves as both the stored value
 * and its label.
 */
public class ScrollBarsComponentProperty extends StringComponentProperty {

    private static final long serialVersionUID = -2935923981117600551L;
    
    public static final String VERTICAL = "vertical";

    public static final String HORIZONTAL = "horizontal";

    public static final String BOTH = "both";

    public static final String NONE = "none";

    public ScrollBarsComponentProperty() {
        // The default VERTICAL applies to both listed component classes, including
        // HorizontalScrollBox.
        super("scrollBars", VERTICAL, VerticalScrollBox.class, HorizontalScrollBox.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // A new LinkedHashMap on each call keeps the options in the order vertical, horizontal,
        // both, none, and no caller shares another's map.
        Map<Object, String> options = new LinkedHashMap<>();
        options.put(VERTICAL, VERTICAL);
        options.put(HORIZONTAL, HORIZONTAL);
        options.put(BOTH, BOTH);
        options.put(NONE, NONE);
        return options;
    }

}
