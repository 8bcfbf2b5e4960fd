/*
 * Describes the "position" property of TokenList components as a string limited to an empty entry,
 * "TOP" or "BOTTOM". The TreeMap sorts the choices with the empty entry first. getStringValue
 * turns a null from the superclass into an empty string, so an unset position matches that entry.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Map;
import java.util.TreeMap;

public class TokenListPositionComponentProperty extends StringComponentProperty {

    public TokenListPositionComponentProperty() {
        super("position", null, TokenList.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> map = new TreeMap<>();
        map.put("", "");
        map.put("TOP", "TOP");
        map.put("BOTTOM", "BOTTOM");
        return map;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
