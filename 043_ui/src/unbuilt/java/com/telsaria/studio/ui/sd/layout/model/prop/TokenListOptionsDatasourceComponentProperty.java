/*
 * Maps a TokenList's optionsDatasource value to an attribute of the component's lookup child tag,
 * using the TokenListLookupTagProperty helpers to find that tag. usedXmlTags adds lookup to the
 * parent's tag list.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.TokenListLookupTagProperty;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

public class TokenListOptionsDatasourceComponentProperty extends DatasourceComponentProperty
        implements TokenListLookupTagProperty {
    public static final String OPTIONS_DS = "optionsDatasource";

    public TokenListOptionsDatasourceComponentProperty() {
        super(OPTIONS_DS, null, TokenList.class, true);
    }

    @Override
    public String fromXml(XmlTag element) {
        XmlTag lookup = getLookupElement(element);
        // A component without a lookup child has no options datasource, so null comes back.
        if (lookup == null) {
            return null;
        }

        return lookup.getAttributeValue(OPTIONS_DS);
    }

    @Override
    protected void _toXml(XmlTag element, Object newValue) {
        XmlTag lookup = getLookupElementNN(element);

        // An empty string is stored as null by Strings.emptyToNull; newValue must not be null,
        // since toString is called on it.
        lookup.setAttribute(OPTIONS_DS, Strings.emptyToNull(newValue.toString()));
    }

    @Override
    public List<String> usedXmlTags() {
        final List<String> tags = new ArrayList<>(super.usedXmlTags());
        tags.add("lookup");
        return tags;
    }

    @Override
    public boolean isValid(Class componentClass) {
        // TokenList and any of its subclasses qualify.
        return TokenList.class.isAssignableFrom(componentClass);
    }
}
