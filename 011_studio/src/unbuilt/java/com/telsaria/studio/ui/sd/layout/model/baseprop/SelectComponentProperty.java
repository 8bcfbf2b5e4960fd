/*
 * String property whose options are a fixed, strict list of values.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.common.model.Screen;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class SelectComponentProperty extends StringComponentProperty {
    private Object[] values;

    public SelectComponentProperty(String property, @Nullable Object defaultValue, Object[] values, Class<?>... validBaseClasses) {
        super(property, defaultValue, validBaseClasses);
        this.values = values;
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    /**
     * The LinkedHashMap keeps the given order with an empty entry first, so "no value" can be
     * picked; each value is labelled with its toString.
     */
    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> result = new LinkedHashMap<>();
        result.put("", "");
        for (Object value : values) {
            result.put(value, value.toString());
        }
        return result;
    }
}
