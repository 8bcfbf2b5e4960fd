/*
 * Maps a token list's lookupScreen attribute to and from a nested lookup child tag instead of the
 * component's own tag. Reading looks only at the first lookup child and yields null when it is
 * missing. Writing creates that child on demand, so the child appears only once a value is
 * written.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class TokenListLookupScreenComponentProperty extends ScreenComponentProperty {
    public static final String LOOKUP = "lookup";
    public static final String LOOKUP_SCREEN = "lookupScreen";

    public TokenListLookupScreenComponentProperty() {
        super(LOOKUP_SCREEN, null, TokenList.class);
    }

    @Override
    public String fromXml(XmlTag xmlTag) {
        // Unlike the other lookup-based token list properties, reading here never adds the lookup
        // child, so parsing leaves the XML unchanged.
        XmlTag lookup = xmlTag.findFirstSubTag(LOOKUP);
        return lookup == null ? null : lookup.getAttributeValue(LOOKUP_SCREEN);
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object o) {
        getLookupElement(xmlTag).setAttribute(LOOKUP_SCREEN, o.toString());
    }

    @Nonnull
    private XmlTag getLookupElement(XmlTag xmlTag) {
        XmlTag lookupElement = xmlTag.findFirstSubTag(LOOKUP);
        if (lookupElement == null) {
            lookupElement = CubaXmlUtil.addSubTag(xmlTag, LOOKUP);
        }
        return lookupElement;
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> tags = new ArrayList<>(super.usedXmlTags());
        tags.add(LOOKUP);
        return tags;
    }
}
