/*
 * Keeps the TokenList multiselect flag, default false, as a multiselect attribute on the
 * component's lookup child element.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TokenListMultiselectComponentProperty extends BooleanComponentProperty {
    public static final String LOOKUP = "lookup";
    public static final String MULTISELECT = "multiselect";

    public TokenListMultiselectComponentProperty() {
        super(MULTISELECT, false, TokenList.class);
    }

    @Override
    public Boolean fromXml(Element element) {
        // Unlike the other lookup readers, this one goes through getLookupElement, so reading an
        // element without a lookup child appends an empty one. The missing attribute then reads as
        // an empty string, and Boolean.valueOf gives false.
        return Boolean.valueOf(getLookupElement(element).getAttribute(MULTISELECT));
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        Element lookupEl = getLookupElement(element);
        // The value is written with toString, so Boolean.TRUE becomes "true", the only text that
        // fromXml reads back as true, ignoring case.
        lookupEl.setAttribute(MULTISELECT, value.toString());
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
}
