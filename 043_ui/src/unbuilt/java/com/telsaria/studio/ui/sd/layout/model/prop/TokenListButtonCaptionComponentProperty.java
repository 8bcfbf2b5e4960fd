/*
 * Reads and writes the localizable caption of a TokenList button that sits in a child tag whose
 * name is passed to the constructor. Written values pass through getProcessedStringValue from the
 * base class, and usedXmlTags adds the child tag to the parent's list.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class TokenListButtonCaptionComponentProperty extends
        LocalizableStringComponentProperty {
    public static final String CAPTION = "caption";

    private String xmlTag;

    public TokenListButtonCaptionComponentProperty(String xmlTag, String title) {
        super(title, null, TokenList.class);
        this.xmlTag = xmlTag;
    }

    @Override
    public String fromXml(XmlTag element) {
        XmlTag button = element.findFirstSubTag(xmlTag);
        // For addButton only, a child named button is accepted as a fallback when reading; _toXml
        // still writes to xmlTag.
        if (button == null && "addButton".equals(xmlTag)) {
            button = element.findFirstSubTag("button");
        }
        if (button == null) {
            // A missing button reads as an empty string, not null.
            return "";
        }
        return button.getAttributeValue(CAPTION);
    }

    @Override
    protected void _toXml(@Nonnull XmlTag element, Object newValue) {
        XmlTag button = getButtonElement(element);

        button.setAttribute(CAPTION, getProcessedStringValue(newValue));
    }

    @Nonnull
    private XmlTag getButtonElement(XmlTag element) {
        XmlTag button = element.findFirstSubTag(xmlTag);
        // The child tag is created on first write so that the attribute has a tag to go on.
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
