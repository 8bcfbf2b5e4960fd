/*
 * Exposes the token list's "openType" setting as a strict choice list and stores it as an
 * attribute of the token list's "lookup" child element, not of the component's own tag. The
 * choices are an empty entry plus the name of each ScreenOpenType constant. Reads and writes both
 * go through the lookup-element helpers of TokenListLookupTagProperty, and usedXmlTags reports
 * "lookup" next to the parent's tags.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.ScreenOpenType;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.TokenListLookupTagProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TokenListOpenTypeComponentProperty extends StringComponentProperty implements TokenListLookupTagProperty {
    public static final String OPEN_TYPE = "openType";

    public TokenListOpenTypeComponentProperty() {
        super(OPEN_TYPE, null, TokenList.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // TreeSet sorts the choices by string order, so the empty entry always comes first, and
        // any duplicate names collapse into one entry.
        Set<Object> result = new TreeSet<>();
        result.add("");
        ScreenOpenType[] values = ScreenOpenType.values();
        for (ScreenOpenType openType : values) {
            result.add(openType.name());
        }
        return result;
    }

    @Override
    public String fromXml(XmlTag tag) {
        XmlTag lookup = getLookupElement(tag);
        // With no lookup element the result is null, which reads as "not set".
        return lookup == null ? null : lookup.getAttributeValue(OPEN_TYPE);
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Unlike fromXml, the write path uses getLookupElementNN and does not check the result for
        // null.
        XmlTag lookup = getLookupElementNN(tag);
        lookup.setAttribute(OPEN_TYPE, value.toString());
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> tags = new ArrayList<>(super.usedXmlTags());
        tags.add("lookup");
        return tags;
    }

    @Override
    protected String getStringValue(Component component) {
        // Null becomes "", so a component with no open type matches the empty entry of the strict
        // option list.
        return Strings.nullToEmpty(super.getStringValue(component));
    }

}
