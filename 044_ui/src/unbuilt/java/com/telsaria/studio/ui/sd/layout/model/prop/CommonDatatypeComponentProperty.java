/*
 * Offers a fixed, strict list of datatype names for the datatype attribute, with a blank first
 * entry that leaves it unset.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonDatatypeComponentProperty extends StringComponentProperty {

    public CommonDatatypeComponentProperty(Class<?>... applicable) {
        super("datatype", null, applicable);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, com.telsaria.studio.backend.model.Screen screen) {
        // LinkedHashMap keeps the insertion order below, so the returned map iterates the names in
        // this sequence.
        Map<Object, String> options = new LinkedHashMap<>();
        options.put("", "");

        options.put("boolean", "boolean");
        options.put("byteArray", "byteArray");
        options.put("date", "date");
        options.put("dateTime", "dateTime");
        options.put("decimal", "decimal");
        options.put("double", "double");
        options.put("int", "int");
        options.put("long", "long");
        options.put("string", "string");
        options.put("time", "time");
        options.put("uuid", "uuid");
        // The five local and offset names are appended after the others only when
        // PlatformVersion.platform_7_0_plus returns true for the screen's project; screen must
        // therefore be non-null.
        if (PlatformVersion.platform_7_0_plus(screen.getProject())) {
            options.put("localDate", "localDate");
            options.put("localDateTime", "localDateTime");
            options.put("localTime", "localTime");
            options.put("offsetDateTime", "offsetDateTime");
            options.put("offsetTime", "offsetTime");
        }

        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // An unset datatype is reported as the empty string, so it matches the blank option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
