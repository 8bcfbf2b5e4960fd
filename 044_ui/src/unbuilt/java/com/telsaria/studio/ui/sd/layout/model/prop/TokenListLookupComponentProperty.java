/*
 * Stores a token list's lookup flag on a lookup sub-tag, not on the token list tag. fromXml reads
 * the lookup attribute of the first such sub-tag. _toXml finds or creates the sub-tag and then
 * sets the attribute to the value's text.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class TokenListLookupComponentProperty extends BooleanComponentProperty {

    public static final String LOOKUP = "lookup";

    public TokenListLookupComponentProperty() {
        super("lookup", Boolean.FALSE, TokenList.class);
    }

    @Override
    public Boolean fromXml(XmlTag xmlTag) {
        XmlTag lookup = xmlTag.findFirstSubTag(LOOKUP);
        // A missing lookup sub-tag or attribute reads as false through Boolean.valueOf.
        return lookup == null ? Boolean.FALSE : Boolean.valueOf(lookup.getAttributeValue(LOOKUP));
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        XmlTag lookupTag = getLookupElement(xmlTag);
        // value.toString() needs a non-null value. Boolean.TRUE writes "true".
        lookupTag.setAttribute(LOOKUP, value.toString());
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
        // The inherited list is copied before lookup is added, so the base list is not changed.
        List<String> tags = new ArrayList<>(super.usedXmlTags());
        tags.add(LOOKUP);
        return tags;
    }
}
