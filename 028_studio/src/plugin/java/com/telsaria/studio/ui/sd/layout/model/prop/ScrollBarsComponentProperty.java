/*
 * String property "scrollBars" for vertical and horizontal scroll boxes. It defaults to "vertical"
 * and is declared STRICT, with four fixed choices.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ScrollBarsComponentProperty extends StringComponentProperty {
    private static final long serialVersionUID = -2935923981117600551L;

    public static final String VERTICAL = "vertical";
    public static final String HORIZONTAL = "horizontal";
    public static final String BOTH = "both";
    public static final String NONE = "none";

    public ScrollBarsComponentProperty() {
        super("scrollBars", "vertical", VerticalScrollBox.class, HorizontalScrollBox.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // A new LinkedHashSet is built on every call, so callers get their own copy. Its choices
        // keep insertion order: vertical, horizontal, both, none.
        Set<Object> options = new LinkedHashSet<>();
        options.add(VERTICAL);
        options.add(HORIZONTAL);
        options.add(BOTH);
        options.add(NONE);
        return options;
    }
}
