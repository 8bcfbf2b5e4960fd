/*
 * Maps the TokenList's optionsCaptionProperty setting to a captionProperty attribute on the lookup
 * child, so the property name and the XML attribute name differ. Both fromXml and _toXml go
 * through getLookupElement, which appends the child when it is missing, so even a read can add a
 * lookup element. A missing attribute reads as an empty string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TokenListOptionsCaptionComponentProperty extends CaptionPropertyComponentProperty {
    public static final String LOOKUP = "lookup";
    public static final String OPTIONS_CAPTION = "optionsCaptionProperty";
    public static final String CAPTION_PROPERTY = "captionProperty";

    public TokenListOptionsCaptionComponentProperty() {
        super(OPTIONS_CAPTION, TokenList.class);
    }

    @Override
    public String fromXml(Element element) {
        return getLookupElement(element).getAttribute(CAPTION_PROPERTY);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        Element lookupEl = getLookupElement(element);
        // The value is written under CAPTION_PROPERTY, not OPTIONS_CAPTION, which matches the
        // attribute that fromXml reads.
        lookupEl.setAttribute(CAPTION_PROPERTY, value.toString());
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
