/*
 * Maps a token list's options caption property, registered as optionsCaptionProperty, onto the
 * captionProperty attribute of the nested lookup child tag. The property name and the XML
 * attribute name differ, so both constants are kept. Reading and writing go through
 * getLookupElement, which adds the lookup child when it is absent.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class TokenListOptionsCaptionComponentProperty extends CaptionPropertyComponentProperty {
    public static final String LOOKUP = "lookup";
    public static final String OPTIONS_CAPTION = "optionsCaptionProperty";
    public static final String CAPTION_PROPERTY = "captionProperty";

    public TokenListOptionsCaptionComponentProperty() {
        super(OPTIONS_CAPTION, TokenList.class);
    }

    @Override
    public String fromXml(XmlTag xmlTag) {
        // The attribute read is captionProperty, not the registered property name.
        return getLookupElement(xmlTag).getAttributeValue(CAPTION_PROPERTY);
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object o) {
        getLookupElement(xmlTag).setAttribute(CAPTION_PROPERTY, o.toString());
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
