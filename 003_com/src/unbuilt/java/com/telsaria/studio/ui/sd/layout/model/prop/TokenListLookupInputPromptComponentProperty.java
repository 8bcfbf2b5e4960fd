/*
 * Keeps the lookup input prompt of a TokenList as the "inputPrompt" attribute of a "lookup" child
 * element, with localizable string handling from the superclass. Reading returns "" when there is
 * no lookup child, and writing reuses an existing child or appends one.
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
    public String fromXml(Element xml) {
        Element lookup = DomUtil.getChild(xml, LOOKUP);
        return lookup == null ? "" : lookup.getAttribute(INPUT_PROMPT);
    }

    @Override
    protected void _toXml(Element root, Object value, App app) {
        getLookupElement(root).setAttribute(INPUT_PROMPT, value.toString());
    }

    @Nonnull
    private Element getLookupElement(Element root) {
        // The other TokenList properties here write their attributes to the same lookup child, so
        // an existing one is reused rather than added again.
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
}
