/*
 * Reads and writes a TokenList button caption as the "caption" attribute of a named child element,
 * such as the add button's element, while the property itself goes by the sub-tag name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TokenListButtonCaptionComponentProperty extends LocalizableStringComponentProperty {

    public static final String CAPTION = "caption";

    private String xmlTag;

    public TokenListButtonCaptionComponentProperty(String xmlTag, String subTag) {
        super(subTag, null, TokenList.class);

        this.xmlTag = xmlTag;
    }

    @Override
    public String fromXml(Element componentElement) {
        Element buttonElement = DomUtil.getChild(componentElement, xmlTag);
        // An older "button" element is also accepted, but only for "addButton" and only when the
        // named element is absent.
        if (buttonElement == null && "addButton".equals(xmlTag))
            buttonElement = DomUtil.getChild(componentElement, "button");

        // A missing element reads as an empty caption; getAttribute does the same for a missing
        // attribute.
        return buttonElement == null ? "" : buttonElement.getAttribute(CAPTION);
    }

    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        // Writing always targets the xmlTag element and creates it if needed; it never writes to
        // the older "button" element.
        Element buttonElement = getButtonElement(componentElement);

        buttonElement.setAttribute(CAPTION, value.toString());
    }

    @Nonnull
    private Element getButtonElement(Element componentElement) {
        Element buttonElement = DomUtil.getChild(componentElement, xmlTag);
        if (buttonElement == null) {
            buttonElement = DomUtil.appendChild(componentElement, xmlTag);
        }
        return buttonElement;
    }

    @Override
    public List<String> usedXmlTags() {
        // Copies the base list so that adding the tag does not change it.
        List<String> result = new ArrayList<>(super.usedXmlTags());
        result.add(xmlTag);
        return result;
    }
}
