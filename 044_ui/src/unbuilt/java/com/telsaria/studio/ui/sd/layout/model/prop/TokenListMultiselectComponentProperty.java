/*
 * Stores a token list's multiselect flag, which defaults to false, as an attribute of the nested
 * lookup child tag. Both reading and writing go through getLookupElement, which adds the lookup
 * child if it is absent, so even a read can modify the XML.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class TokenListMultiselectComponentProperty extends BooleanComponentProperty {
    public static final String LOOKUP = "lookup";
    public static final String MULTISELECT = "multiselect";

    public TokenListMultiselectComponentProperty() {
        super(MULTISELECT, Boolean.FALSE, TokenList.class);
    }

    @Override
    public Boolean fromXml(XmlTag xmlTag) {
        // Boolean.valueOf yields false for a missing attribute or for any text other than "true"
        // in any letter case; for example "yes" reads as false.
        return Boolean.valueOf(getLookupElement(xmlTag).getAttributeValue(MULTISELECT));
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object o) {
        getLookupElement(xmlTag).setAttribute(MULTISELECT, o.toString());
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
