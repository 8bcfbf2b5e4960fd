/*
 * Edits how a TokenList lookup opens its screen, stored as the "openType" attribute of a "lookup"
 * child element. The editor's choices are an empty entry plus the name of every Screen.OpenType
 * constant. The component's current value is turned from null into "" so that it matches the empty
 * choice. Reading and writing both fetch the lookup child through getLookupElement, which appends
 * it when it is absent.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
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
        // TreeMap sorts its keys, so "" comes first and the constant names follow alphabetically,
        // not in declaration order.
        final Map<Object, String> options = new TreeMap<>();
        options.put("", "");
        for (Screen.OpenType openType : Screen.OpenType.values()) {
            options.put(openType.name(), openType.name());
        }
        return options;
    }

    @Override
    public String fromXml(Element xml) {
        // With no openType attribute DOM returns "", which matches the empty option.
        return getLookupElement(xml).getAttribute(OPEN_TYPE);
    }

    @Override
    protected void _toXml(Element root, Object value, App app) {
        getLookupElement(root).setAttribute(OPEN_TYPE, value.toString());
    }

    @Nonnull
    private Element getLookupElement(Element root) {
        Element lookup = DomUtil.getChild(root, LOOKUP);
        if (lookup == null) {
            lookup = DomUtil.appendChild(root, LOOKUP);
        }
        return lookup;
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> tags = new ArrayList<>(super.usedXmlTags());
        tags.add(LOOKUP);
        return tags;
    }

    @Override
    protected String getStringValue(Component component) {
        // Null becomes "" to line up with the "" key offered by getOptions.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
