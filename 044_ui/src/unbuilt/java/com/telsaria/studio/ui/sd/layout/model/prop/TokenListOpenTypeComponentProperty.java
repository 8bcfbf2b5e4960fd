/*
 * Edits a token list's openType as a strict choice among the OpenType enum names, stored in the
 * nested lookup child tag. getOptions offers an empty entry plus each enum name. Reading and
 * writing both resolve the lookup child through getLookupElement, which adds it when it is
 * missing. A null getter result is shown as an empty string, so it matches the empty option.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.OpenType;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

public class TokenListOpenTypeComponentProperty extends StringComponentProperty {
    public static final String LOOKUP = "lookup";
    public static final String OPEN_TYPE = "openType";

    public TokenListOpenTypeComponentProperty() {
        super(OPEN_TYPE, null, TokenList.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> options = new TreeMap<Object, String>();
        // The empty key lets the user clear the choice; in the TreeMap it sorts before every enum
        // name because the empty string orders before any non-empty string.
        options.put("", "");
        for (OpenType openType : OpenType.values()) {
            options.put(openType.name(), openType.name());
        }
        return options;
    }

    @Override
    public String fromXml(XmlTag xmlTag) {
        // Reading can add an empty lookup child when none exists yet.
        return getLookupElement(xmlTag).getAttributeValue(OPEN_TYPE);
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object o) {
        getLookupElement(xmlTag).setAttribute(OPEN_TYPE, o.toString());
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

    @Override
    protected String getStringValue(Component component) {
        // Turning null into "" keeps an unset value matching the empty entry of the strict option
        // list.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
