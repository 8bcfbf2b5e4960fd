/*
 * Defines the scrollBars string property for vertical and horizontal scroll boxes, with VERTICAL
 * as the default. Its values are limited to four fixed constants. getOptions returns them in the
 * order vertical, horizontal, both, none.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScrollBarsComponentProperty extends StringComponentProperty {

    private static final long serialVersionUID = -2935923981117600551L;

    public final static String VERTICAL = "vertical";

    public final static String HORIZONTAL = "horizontal";

    public final static String BOTH = "both";

    public final static String NONE = "none";

    public ScrollBarsComponentProperty() {
        // Both scroll box classes are passed as the component types this property applies to.
        super("scrollBars", VERTICAL, VerticalScrollBox.class, HorizontalScrollBox.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // A new map is built on each call, so a caller can change it without affecting later
        // calls.
        Map<Object, String> options = new LinkedHashMap<>();
        options.put(VERTICAL, VERTICAL);
        options.put(HORIZONTAL, HORIZONTAL);
        options.put(BOTH, BOTH);
        options.put(NONE, NONE);

        return options;
    }

}
