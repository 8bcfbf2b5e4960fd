/*
 * Keeps a token list's lookup input prompt on the lookup sub-tag rather than on the token list
 * tag. Reads give the inputPrompt attribute of the first lookup sub-tag, or null if there is none.
 * Writes create that sub-tag when it is missing.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class TokenListLookupInputPromptComponentProperty extends LocalizableStringComponentProperty {

    public static final String LOOKUP = "lookup";
    public static final String INPUT_PROMPT = "inputPrompt";

    public TokenListLookupInputPromptComponentProperty() {
        super(INPUT_PROMPT, null, TokenList.class);
    }

    @Override
    public String fromXml(XmlTag xmlTag) {
        XmlTag lookup = xmlTag.findFirstSubTag(LOOKUP);
        // A missing lookup sub-tag or attribute gives null.
        return lookup == null ? null : lookup.getAttributeValue(INPUT_PROMPT);
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        XmlTag lookup = getLookupElement(tag);
        // Setting one attribute on an existing lookup sub-tag leaves its other attributes in
        // place. A null value throws here.
        lookup.setAttribute(INPUT_PROMPT, value.toString());
    }

    @Nonnull
    private XmlTag getLookupElement(XmlTag tag) {
        XmlTag lookupTag = tag.findFirstSubTag(LOOKUP);
        if (lookupTag == null) {
            lookupTag = CubaXmlUtil.addSubTag(tag, LOOKUP);
        }
        return lookupTag;
    }

    @Override
    public List<String> usedXmlTags() {
        // The inherited tag names are copied before lookup is added, so the base list is not
        // changed.
        List<String> tags = new ArrayList<>(super.usedXmlTags());
        tags.add(LOOKUP);
        return tags;
    }

}
