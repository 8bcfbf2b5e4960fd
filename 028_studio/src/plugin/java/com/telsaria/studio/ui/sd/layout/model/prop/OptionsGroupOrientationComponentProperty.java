package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.OptionsGroup;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class OptionsGroupOrientationComponentProperty extends StringComponentProperty {

    /**
     * The set is filled once per instance in the constructor and returned as is by getOptions, so
     * every caller receives the same mutable set.
     */
    private Set<Object> options = new LinkedHashSet<>();

    public OptionsGroupOrientationComponentProperty() {
        super("orientation", "vertical", OptionsGroup.class);
        options.add("");
        options.add("vertical");
        options.add("horizontal");
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // A null from the base lookup becomes an empty string, which matches the empty entry in
        // the option list.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
