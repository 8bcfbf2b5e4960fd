/*
 * Provides the string "dataLoader" property for DataLoaderAware components. A second constructor
 * lets subclasses reuse the same option logic under another name or other component classes.
 * Options form a non-strict, sorted list of loader ids collected from every data element of the
 * component's root window, so typed-in values are still accepted.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataLoaderAware;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class DataLoaderComponentProperty extends StringComponentProperty {

    public DataLoaderComponentProperty() {
        super("dataLoader", null, DataLoaderAware.class);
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
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> options = new TreeSet<>();

        // The empty string sorts first in the TreeSet and gives the user a way to clear the loader
        // reference.
        options.add("");

        for (AbstractData data : ModelHelper.findRootWindowNN(component).getAllDataSet()) {
            String loaderId = data.getLoaderId();
            // Blank ids are skipped so only real loader ids appear; the TreeSet also collapses
            // duplicates.
            if (StringUtils.isBlank(loaderId)) continue;
            options.add(loaderId);
        }
        return options;
    }

    @Override
    protected String getStringValue(Component dl) {
        String value = super.getStringValue(dl);
        // Null becomes the empty string so an unset value matches the blank option.
        return Strings.nullToEmpty(value);
    }
}
