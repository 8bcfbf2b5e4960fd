/*
 * A string property listing the data loaders a component may reference. Its options come from the
 * helper, values outside that list are allowed, and a missing value reads as an empty string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.DataLoaderAware;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;

import javax.annotation.Nullable;

public class DataLoaderComponentProperty extends StringComponentProperty {

    /**
     * This default binds dataLoader with a null default on DataLoaderAware components; the second
     * constructor lets callers supply another name, default and classes.
     */
    public DataLoaderComponentProperty() {
        super("dataLoader", null,
                DataLoaderAware.class);
    }

    public DataLoaderComponentProperty(String property, @Nullable Object defaultValue,
                                       Class<?>... classes) {
        super(property, defaultValue, classes);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component c, Screen model) {
        return ComponentPropertyHelper.getDataLoaderPropertyOptions(c);
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
