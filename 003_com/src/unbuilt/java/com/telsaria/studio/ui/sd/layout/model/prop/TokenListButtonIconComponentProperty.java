/*
 * Reads and writes a TokenList button's icon as the "icon" attribute of a named child element of
 * the component's XML. The child tag is given per instance, so one class serves several buttons.
 * Reading falls back to a "button" child only for the add button, while writing always targets the
 * configured tag and creates it when it is absent.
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

    /**
     * Name of the child element that carries the icon attribute, such as "addButton".
     */
    private String xmlTag;


    public TokenListButtonIconComponentProperty(String xmlTag, String name) {
        super(name, null, TokenList.class);
        this.xmlTag = xmlTag;
    }

    @Override
    public String fromXml(Element xml) {
        Element button = DomUtil.getChild(xml, xmlTag);
        // the add button may also be declared with the plain "button" tag
        if (button == null && "addButton".equals(xmlTag)) {
            button = DomUtil.getChild(xml, "button");
        }

        // A missing element yields "" rather than null.
        return button == null ? "" : button.getAttribute(ICON);
    }

    @Override
    protected void _toXml(Element root, Object value, App app) {
        Element button = getButtonElement(root);
        button.setAttribute(ICON, value.toString());
    }

    @Nonnull
    private Element getButtonElement(Element root) {
        Element button = DomUtil.getChild(root, xmlTag);
        if (button == null) {
            button = DomUtil.appendChild(root, xmlTag);
        }
        return button;
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> tags = new ArrayList<>(super.usedXmlTags());
        tags.add(this.xmlTag);
        return tags;
    }
}
