/*
 * Holds a token list's lookupScreen value in an attribute of the lookup element.
 * ScreenComponentProperty handles everything except where the value sits in the XML. The lookup
 * tag is appended to the inherited usedXmlTags.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.TokenListLookupTagProperty;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

public class TokenListLookupScreenComponentProperty extends ScreenComponentProperty
        implements TokenListLookupTagProperty {

    public static final String LOOKUP_SCREEN = "lookupScreen";

    public TokenListLookupScreenComponentProperty() {
        super(LOOKUP_SCREEN, null, TokenList.class);
    }

    @Override
    public String fromXml(XmlTag element) {
        XmlTag lookupElem = getLookupElement(element);
        // Without a lookup element the result is null.
        return lookupElem == null ? null : lookupElem.getAttributeValue(LOOKUP_SCREEN);
    }

    @Override
    protected void _toXml(XmlTag element, Object value) {
        // toString followed by emptyToNull turns an empty selection into null before it reaches
        // setAttribute.
        getLookupElementNN(element).setAttribute(LOOKUP_SCREEN, Strings.emptyToNull(value.toString()));
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> xmlTags = new ArrayList<>(super.usedXmlTags());
        xmlTags.add("lookup");
        return xmlTags;
    }
}
