/*
 * Binds a text field's datatype, default null, as a strict choice from a fixed list of names, with
 * an empty entry first.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class TextFieldDatatypeComponentProperty extends StringComponentProperty {
    public TextFieldDatatypeComponentProperty() {
        super("datatype", null, TextField.class);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> result = new LinkedHashMap<>();
        // The empty entry lets the user clear the datatype, and it matches the "" that
        // getStringValue returns for an unset value.
        result.put("", "");
        result.put("string", "string");
        result.put("int", "int");
        result.put("long", "long");
        result.put("double", "double");
        result.put("decimal", "decimal");
        return result;
    }

    @Override
    protected String getStringValue(Component component) {
        // Null becomes "", so an unset datatype maps to the empty option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
