/*
 * Presents a TokenList's position as a strict choice of empty, TOP or BOTTOM, handled under the
 * position name by the base class's XML code, with no lookup child involved.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Map;
import java.util.TreeMap;

public class TokenListPositionComponentProperty extends StringComponentProperty {
    public TokenListPositionComponentProperty() {
        super("position", null, TokenList.class);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // The TreeMap orders its keys, so the options iterate as "", "BOTTOM", "TOP" in that
        // order.
        Map<Object, String> map = new TreeMap<>();
        map.put("", "");
        map.put("TOP", "TOP");
        map.put("BOTTOM", "BOTTOM");
        return map;
    }

    @Override
    protected String getStringValue(Component component) {
        // A null value becomes an empty string so that it matches the empty option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
