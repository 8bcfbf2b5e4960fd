/*
 * Maps a token list's "optionsDatasource" value to the attribute of the same name on its "lookup"
 * child element, reusing the datasource handling of DatasourceComponentProperty. A missing lookup
 * element reads as null. Writing turns an empty value into null before it is set, and usedXmlTags
 * adds "lookup" to the parent's tags.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.TokenListLookupTagProperty;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

public class TokenListOptionsDatasourceComponentProperty extends DatasourceComponentProperty implements TokenListLookupTagProperty {

    public final static String OPTIONS_DS = "optionsDatasource";

    public TokenListOptionsDatasourceComponentProperty() {
        super(OPTIONS_DS, null, TokenList.class);
    }

    @Override
    public String fromXml(XmlTag tag) {
        XmlTag lookup = getLookupElement(tag);
        return lookup == null ? null : lookup.getAttributeValue(OPTIONS_DS);
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        XmlTag lookup = getLookupElementNN(tag);
        // Empty string becomes null, so an empty selection clears the attribute rather than
        // storing an empty one.
        lookup.setAttribute(OPTIONS_DS, Strings.emptyToNull(value.toString()));
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> tags = new ArrayList<>(super.usedXmlTags());
        tags.add("lookup");
        return tags;
    }

    @Override
    public boolean isValid(Class componentType) {
        // Accepts TokenList and its subclasses only; the parent's own check is not consulted.
        return TokenList.class.isAssignableFrom(componentType);
    }
}
