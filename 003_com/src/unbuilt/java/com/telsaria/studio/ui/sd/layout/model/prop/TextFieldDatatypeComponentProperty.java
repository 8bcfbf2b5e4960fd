/*
 * Limits the datatype of a TextField to a fixed list of type names, stored as a plain string with
 * no default.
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
        Map<Object, String> options = new LinkedHashMap<>();
        // The empty entry stands for no datatype and matches the empty string that getStringValue
        // reports when none is set.
        options.put("", "");
        options.put("string", "string");
        options.put("int", "int");
        options.put("long", "long");
        options.put("double", "double");
        options.put("decimal", "decimal");
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // Turns a null datatype into an empty string so it lines up with the empty option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
