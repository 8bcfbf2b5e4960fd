/*
 * Describes the "openType" property of TokenList components. Its value lives not on the
 * component's own element but as an attribute of a nested "lookup" child element. Both reading and
 * writing reach that child through getLookupElement, which creates it when it is missing, and
 * usedXmlTags adds "lookup" to the superclass's tags. The choice list is strict: an empty entry
 * plus every OpenType name, sorted by the TreeMap so that the empty entry comes first.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.OpenType;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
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
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> map = new TreeMap<>();
        map.put("", "");
        for (OpenType value : OpenType.values()) {
            map.put(value.name(), value.name());
        }
        return map;
    }

    @Override
    public String fromXml(Element element) {
        // Reading also adds an empty lookup child when none exists, so fromXml can change the DOM
        // it is given.
        return getLookupElement(element).getAttribute(OPEN_TYPE);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // The value must not be null, since toString is called on it.
        getLookupElement(element).setAttribute(OPEN_TYPE, value.toString());
    }

    // Returns the nested lookup element, creating it when absent
    @Nonnull
    private Element getLookupElement(Element element) {
        Element lookup = DomUtil.getChild(element, LOOKUP);
        if (lookup == null) {
            lookup = DomUtil.appendChild(element, LOOKUP);
        }
        return lookup;
    }

    @Override
    public List<String> usedXmlTags() {
        // The superclass list is copied into a new ArrayList, so adding the tag leaves the list it
        // returned unchanged.
        List<String> tags = new ArrayList<>(super.usedXmlTags());
        tags.add(LOOKUP);
        return tags;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
