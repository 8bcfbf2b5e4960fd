/*
 * String property datatype, whose value must be one of a fixed list of datatype names. An unset
 * value is shown as an empty string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CommonDatatypeComponentProperty extends StringComponentProperty {
    public CommonDatatypeComponentProperty(Class<?>... componentClasses) {
        super("datatype", null, componentClasses);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    /**
     * A LinkedHashSet keeps insertion order, so the empty choice comes first and the names appear
     * in the order they are added.
     */
    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> values = new LinkedHashSet<>();
        values.add("");
        values.add("boolean");
        values.add("byteArray");
        values.add("date");
        values.add("dateTime");
        values.add("decimal");
        values.add("double");
        values.add("int");
        values.add("long");
        values.add("string");
        values.add("time");
        values.add("uuid");

        // Projects on platform 7.0 or later also get the five local and offset types, appended
        // after the base names.
        if (PlatformVersion.platform_7_0_plus(screen.getProject())) {
            values.add("localDate");
            values.add("localDateTime");
            values.add("localTime");
            values.add("offsetDateTime");
            values.add("offsetTime");
        }

        return values;
    }

    /**
     * Null becomes an empty string, which matches the empty option.
     */
    @Override
    protected String getStringValue(Component component) {
        String value = super.getStringValue(component);
        return Strings.nullToEmpty(value);
    }
}
