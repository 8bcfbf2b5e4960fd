/*
 * Offers the position of a TokenList as a fixed choice of "", "TOP" or "BOTTOM", with the
 * superclass handling storage under the name "position".
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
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
        // TreeMap orders the keys, so the editor lists "", "BOTTOM" and "TOP" in that order.
        Map<Object, String> options = new TreeMap<>();
        options.put("", "");
        options.put("TOP", "TOP");
        options.put("BOTTOM", "BOTTOM");
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // Null is mapped to "" so that an unset position matches the empty option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
