/*
 * Describes the "datatype" property of TextField components as a string with a strict choice list:
 * an empty entry plus five type names, kept in insertion order. getStringValue turns a null from
 * the superclass into an empty string, so an unset datatype matches the empty option.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class TextFieldDatatypeComponentProperty extends StringComponentProperty {

    public TextFieldDatatypeComponentProperty() {
        super("datatype", null, TextField.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // A fresh map is built on each call, so a caller that changes it doesn't affect later
        // calls.
        Map<Object, String> map = new LinkedHashMap<>();
        map.put("", "");
        map.put("string", "string");
        map.put("int", "int");
        map.put("long", "long");
        map.put("double", "double");
        map.put("decimal", "decimal");
        return map;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
