/*
 * Stores a token list button's icon in the icon attribute of a child element named at
 * construction, so one class can cover more than one button. On read, a missing addButton child
 * falls back to a child called button. Writes use only the configured tag and add it when needed.
 * usedXmlTags appends that tag to the inherited ones.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class TokenListButtonIconComponentProperty extends LocalizableStringComponentProperty {

    public static final String ICON = "icon";

    private String xmlTag;

    public TokenListButtonIconComponentProperty(String xmlTag, String propertyName) {
        super(propertyName, null, TokenList.class);
        this.xmlTag = xmlTag;
    }

    @Override
    public String fromXml(XmlTag element) {
        XmlTag addButtonTag = element.findFirstSubTag(xmlTag);

        if (addButtonTag == null && "addButton".equals(xmlTag)) {
            addButtonTag = element.findFirstSubTag("button");
        }

        // Returns an empty string when neither child is found, for example for addButton when
        // there is no addButton child and no button child.
        return (addButtonTag == null) ? "" : addButtonTag.getAttributeValue(ICON);
    }

    @Override
    protected void _toXml(XmlTag element, Object value) {
        XmlTag buttonElem = getButtonElement(element);
        buttonElem.setAttribute(ICON, value.toString());
    }

    @Nonnull
    private XmlTag getButtonElement(XmlTag element) {
        XmlTag addButtonElem = element.findFirstSubTag(xmlTag);
        if (addButtonElem == null) {
            addButtonElem = CubaXmlUtil.addSubTag(element, xmlTag);
        }

        return addButtonElem;
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> xmlTags = new ArrayList<>(super.usedXmlTags());
        xmlTags.add(xmlTag);
        return xmlTags;
    }
}
