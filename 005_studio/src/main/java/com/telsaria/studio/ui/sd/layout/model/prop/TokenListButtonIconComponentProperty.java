/*
 * Stores a localizable icon for one token-list button as the "icon" attribute on a child element
 * whose tag is given to the constructor. Reading also accepts a "button" child when the tag is
 * "addButton". Writing always uses the configured tag and creates that element when it is missing,
 * so an icon read from "button" is saved under "addButton". usedXmlTags adds that tag to the base
 * list.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TokenListButtonIconComponentProperty extends LocalizableStringComponentProperty {

    public static final String ICON = "icon";
    private String xmlTag;

    public TokenListButtonIconComponentProperty(String xmlTag, String property) {
        super(property, null, TokenList.class);
        this.xmlTag = xmlTag;
    }

    @Override
    public String fromXml(Element element) {
        Element btnEl = DomUtil.getChild(element, xmlTag);
        //The add button may also be stored under the button tag
        if (btnEl == null && "addButton".equals(xmlTag)) {
            btnEl = DomUtil.getChild(element, "button");
        }
        // A missing element reads as "" rather than null.
        return btnEl == null ? "" : btnEl.getAttribute(ICON);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        Element lookupEl = getButtonElement(element);
        // value must be non-null because its toString becomes the attribute.
        lookupEl.setAttribute(ICON, value.toString());
    }

    @Nonnull
    private Element getButtonElement(Element element) {
        // Reuses an existing child so repeated saves do not append duplicate button elements.
        Element btnEl = DomUtil.getChild(element, xmlTag);
        if (btnEl == null) {
            btnEl = DomUtil.appendChild(element, xmlTag);
        }
        return btnEl;
    }

    @Override
    public List<String> usedXmlTags() {
        // Copies the base list before adding the tag, so the list the base class returned is left
        // unchanged.
        List<String> list = new ArrayList<>(super.usedXmlTags());
        list.add(xmlTag);
        return list;
    }
}
