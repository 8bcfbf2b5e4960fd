/*
 * Exposes the "border" attribute of a FieldGroup as a string property limited to two choices, with
 * "hidden" as the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class FieldGroupBorderComponentProperty extends StringComponentProperty {
    /**
     * BORDER is both the attribute name passed to the base class and a public constant other code
     * can refer to.
     */
    public static final String BORDER = "border";
    public static final String VISIBLE = "visible";
    public static final String HIDDEN = "hidden";

    public FieldGroupBorderComponentProperty() {
        // HIDDEN is the default, so a field group with no border attribute is treated as having a
        // hidden border.
        super(BORDER, HIDDEN, FieldGroup.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> options = new LinkedHashSet<>();
        // The default HIDDEN is listed first, ahead of VISIBLE, and LinkedHashSet keeps that
        // order.
        options.add(HIDDEN);
        options.add(VISIBLE);
        return options;
    }
}
