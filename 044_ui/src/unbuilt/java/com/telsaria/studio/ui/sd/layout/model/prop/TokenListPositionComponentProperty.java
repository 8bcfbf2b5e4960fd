/*
 * Offers a token list's position as a strict choice of an empty entry, TOP or BOTTOM, kept in the
 * position attribute through the inherited string handling. A null value is read back as an empty
 * string, so an unset position matches the empty option.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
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
        Map<Object, String> options = new TreeMap<Object, String>();
        // In the TreeMap the empty key sorts first, so the list shows "", BOTTOM, TOP.
        options.put("", "");
        options.put("TOP", "TOP");
        options.put("BOTTOM", "BOTTOM");
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
