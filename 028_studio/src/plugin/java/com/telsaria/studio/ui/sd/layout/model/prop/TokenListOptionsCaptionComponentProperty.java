/*
 * Maps a token list's options caption to the "captionProperty" attribute of its "lookup" child
 * element. The property itself is named "optionsCaptionProperty", so the property name and the XML
 * attribute name differ. Reads give null when there is no lookup element, and usedXmlTags adds
 * "lookup" to the parent's tags.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.TokenListLookupTagProperty;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

public class TokenListOptionsCaptionComponentProperty extends CaptionPropertyComponentProperty implements TokenListLookupTagProperty {

    public final static String OPTIONS_CAPTION = "optionsCaptionProperty";
    public final static String CAPTION_PROPERTY = "captionProperty";

    public TokenListOptionsCaptionComponentProperty() {
        super(OPTIONS_CAPTION, TokenList.class);
    }

    @Override
    public String fromXml(XmlTag tag) {
        XmlTag lookup = getLookupElement(tag);
        return lookup == null ? null : lookup.getAttributeValue(CAPTION_PROPERTY);
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        XmlTag lookup = getLookupElementNN(tag);
        // An empty caption is passed as null, which in the IntelliJ XML API removes the attribute
        // instead of writing captionProperty="".
        lookup.setAttribute(CAPTION_PROPERTY, Strings.emptyToNull(value.toString()));
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> tags = new ArrayList<>(super.usedXmlTags());
        tags.add("lookup");
        return tags;
    }
}
