package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

/**
 * Boolean lookup flag for a TokenList. It is kept as the lookup attribute of a nested lookup child
 * element, not on the component element itself. The default is false.
 */
public class TokenListLookupComponentProperty extends BooleanComponentProperty {
    public static final String LOOKUP = "lookup";

    public TokenListLookupComponentProperty() {
        super(LOOKUP, false, TokenList.class);
    }

    @Override
    public Boolean fromXml(Element element) {
        // DOM returns an empty string for a missing attribute, and Boolean.valueOf gives true only
        // for "true" in any case, so an absent flag or lookup child reads as false.
        Element lookupEl = DomUtil.getChild(element, LOOKUP);
        return lookupEl == null ? Boolean.FALSE : Boolean.valueOf(lookupEl.getAttribute(LOOKUP));
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        Element lookupEl = getLookupElement(element);
        lookupEl.setAttribute(LOOKUP, value.toString());
    }

    @Nonnull
    private Element getLookupElement(Element element) {
        Element lookupEl = DomUtil.getChild(element, LOOKUP);
        // Writing goes through here and appends the lookup child when none exists.
        if (lookupEl == null) {
            lookupEl = DomUtil.appendChild(element, LOOKUP);
        }
        return lookupEl;
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> list = new ArrayList<>(super.usedXmlTags());
        // The lookup child is shared by all TokenList lookup properties, so each one lists it as a
        // used tag.
        list.add(LOOKUP);
        return list;
    }
}
