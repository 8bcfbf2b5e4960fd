/*
 * Keeps the field used for option captions of a TokenList as the "captionProperty" attribute of a
 * "lookup" child element. The property is registered under the name "optionsCaptionProperty",
 * while the XML attribute is "captionProperty". Both directions resolve the lookup child through
 * getLookupElement, which appends it when it is absent.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TokenListOptionsCaptionComponentProperty extends CaptionPropertyComponentProperty  {

    public static final String LOOKUP = "lookup";
    public static final String OPTIONS_CAPTION = "optionsCaptionProperty";
    public static final String CAPTION_PROPERTY = "captionProperty";

    public TokenListOptionsCaptionComponentProperty() {
        super(OPTIONS_CAPTION, TokenList.class);
    }

    @Override
    public String fromXml(Element xml) {
        // Reading also appends an empty lookup child when none exists, and then returns "" for the
        // missing attribute.
        return getLookupElement(xml).getAttribute(CAPTION_PROPERTY);
    }

    @Override
    protected void _toXml(Element root, Object value, App app) {
        getLookupElement(root).setAttribute(CAPTION_PROPERTY, value.toString());
    }

    @Nonnull
    private Element getLookupElement(Element root) {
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
