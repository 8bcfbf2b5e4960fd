/*
 * Maps a TokenList's input prompt, a localizable string, to an inputPrompt attribute on the
 * component's lookup child element rather than on the component element itself. Reading never
 * creates that child. Writing creates it on demand through getLookupElement, so the lookup child
 * ends up shared with the other lookup-based TokenList properties that write into it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TokenListLookupInputPromptComponentProperty extends LocalizableStringComponentProperty {
    public static final String LOOKUP = "lookup";
    public static final String INPUT_PROMPT = "inputPrompt";

    public TokenListLookupInputPromptComponentProperty() {
        super(INPUT_PROMPT, null, TokenList.class);
    }

    @Override
    public String fromXml(Element element) {
        // A missing attribute or lookup child reads as an empty string, not null.
        Element lookupEl = DomUtil.getChild(element, LOOKUP);
        return lookupEl == null ? "" : lookupEl.getAttribute(INPUT_PROMPT);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Writing needs the child to exist, so the shared lookup child is reused, or appended when
        // there is none, before the attribute is set.
        Element lookupEl = getLookupElement(element);
        lookupEl.setAttribute(INPUT_PROMPT, value.toString());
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
