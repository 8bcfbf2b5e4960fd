/*
 * Edits a TokenList's open type as a strict choice among the Screen.OpenType constant names plus
 * an empty entry, and stores the choice as an openType attribute on the lookup child element.
 * Reading and writing both pass through getLookupElement, which appends the child if it is absent.
 * getStringValue turns a null value into an empty string, so an unset property lines up with the
 * empty option.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TokenListOpenTypeComponentProperty extends StringComponentProperty {
    public static final String LOOKUP = "lookup";
    public static final String OPEN_TYPE = "openType";

    public TokenListOpenTypeComponentProperty() {
        super(OPEN_TYPE, null, TokenList.class);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // A TreeMap sorts its keys, so the empty key comes first and the enum names follow in
        // alphabetical order, not in declaration order.
        Map<Object, String> map = new TreeMap<>();
        map.put("", "");
        for (Screen.OpenType openType : Screen.OpenType.values()) {
            map.put(openType.name(), openType.name());
        }

        return map;
    }

    @Override
    public String fromXml(Element element) {
        // Calling getLookupElement here appends a lookup child to an element that lacks one. DOM
        // getAttribute then returns an empty string for the missing attribute, which matches the
        // empty option.
        return getLookupElement(element).getAttribute(OPEN_TYPE);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        Element lookupEl = getLookupElement(element);
        lookupEl.setAttribute(OPEN_TYPE, value.toString());
    }

    @Nonnull
    private Element getLookupElement(Element element) {
        Element lookupEl = DomUtil.getChild(element, LOOKUP);
        if (lookupEl == null) {
            lookupEl = DomUtil.appendChild(element, LOOKUP);
        }
        return lookupEl;
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> list = new ArrayList<>(super.usedXmlTags());
        list.add(LOOKUP);
        return list;
    }


    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
