/*
 * Reads and writes the localizable icon of a TokenList button held in a child tag named at
 * construction. Written values are processed by getProcessedStringValue, and usedXmlTags reports
 * that child tag as well.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class TokenListButtonIconComponentProperty extends
        LocalizableStringComponentProperty {
    public static final String ICON = "icon";

    private String xmlTag;

    public TokenListButtonIconComponentProperty(String xmlTag, String title) {
        super(title, null, TokenList.class);
        this.xmlTag = xmlTag;
    }

    @Override
    public String fromXml(XmlTag element) {
        XmlTag button = element.findFirstSubTag(xmlTag);

        // When xmlTag is addButton, a child named button is read as a fallback; writes always go
        // to xmlTag.
        if (button == null && "addButton".equals(xmlTag)) {
            button = element.findFirstSubTag("button");
        }
        if (button == null) {
            // With no matching child the icon reads as an empty string.
            return "";
        }
        return button.getAttributeValue(ICON);
    }

    @Override
    protected void _toXml(XmlTag element, Object newValue) {
        XmlTag button = getButtonElement(element);

        button.setAttribute(ICON, getProcessedStringValue(newValue));
    }

    @Nonnull
    private XmlTag getButtonElement(XmlTag element) {
        XmlTag button = element.findFirstSubTag(xmlTag);
        // Adds the child tag on first write, so later writes find and reuse it.
        if (button == null) {
            button = CubaXmlUtil.addSubTag(element, xmlTag);
        }
        return button;
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> tags = new ArrayList<>(super.usedXmlTags());
        tags.add(xmlTag);
        return tags;
    }
}
