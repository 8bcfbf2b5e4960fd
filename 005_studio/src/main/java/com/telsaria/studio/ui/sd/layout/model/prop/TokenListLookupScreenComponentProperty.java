/*
 * Stores the TokenList's lookup screen as a lookupScreen attribute on a lookup child of the
 * component element instead of on the element itself. fromXml only inspects an existing child,
 * while _toXml reuses or appends one before setting the attribute, so this value and the other
 * lookup attributes land on a single lookup element.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TokenListLookupScreenComponentProperty extends ScreenComponentProperty {
    public static final String LOOKUP = "lookup";
    public static final String LOOKUP_SCREEN = "lookupScreen";

    public TokenListLookupScreenComponentProperty() {
        super(LOOKUP_SCREEN, null, TokenList.class);
    }

    @Override
    public String fromXml(Element element) {
        // A missing attribute or lookup child yields an empty string.
        Element lookupEl = DomUtil.getChild(element, LOOKUP);
        return lookupEl == null ? "" : lookupEl.getAttribute(LOOKUP_SCREEN);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        Element lookupEl = getLookupElement(element);
        lookupEl.setAttribute(LOOKUP_SCREEN, value.toString());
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
        // The base list is copied before the lookup tag is added, so the base result stays
        // unchanged while the tag this property writes into is still reported.
        List<String> list = new ArrayList<>(super.usedXmlTags());
        list.add(LOOKUP);
        return list;
    }
}
