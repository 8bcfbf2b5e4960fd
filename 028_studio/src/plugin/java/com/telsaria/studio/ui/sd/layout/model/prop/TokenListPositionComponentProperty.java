/*
 * Offers the token list "position" setting as a strict choice among "", "TOP" and "BOTTOM".
 * Reading and writing the XML attribute is inherited unchanged from StringComponentProperty.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class TokenListPositionComponentProperty extends StringComponentProperty {

    public TokenListPositionComponentProperty() {
        super("position", null, TokenList.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // TreeSet keeps string order, so the list shows "", "BOTTOM", "TOP".
        Set<Object> result = new TreeSet<>();
        result.add("");
        result.add("TOP");
        result.add("BOTTOM");
        return result;
    }

    @Override
    protected String getStringValue(Component component) {
        // Null becomes "", so an unset position matches the empty choice.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
