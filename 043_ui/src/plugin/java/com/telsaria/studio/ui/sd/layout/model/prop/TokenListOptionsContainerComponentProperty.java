/*
 * Maps a TokenList's optionsContainer value between the component model and the layout XML,
 * keeping the attribute on the component's lookup child tag rather than on the component tag. The
 * lookup tag is found through the TokenListLookupTagProperty helpers. usedXmlTags reports that tag
 * alongside the parent's tags.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.TokenListLookupTagProperty;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

public class TokenListOptionsContainerComponentProperty extends
        DataContainerProperty implements TokenListLookupTagProperty{
    public static final String OPTIONS_CT = "optionsContainer";
    public TokenListOptionsContainerComponentProperty() {
        super(OPTIONS_CT, null, TokenList.class, true);
    }

    @Override
    public String fromXml(XmlTag element) {
        XmlTag lookup = getLookupElement(element);
        // Without a lookup child there is nothing to read, so the value is null and not an empty
        // string.
        if (lookup == null) {
            return null;
        }

        return lookup.getAttributeValue(OPTIONS_CT);
    }

    @Override
    protected void _toXml(XmlTag element, Object newValue) {
        XmlTag lookup = getLookupElementNN(element);

        // Strings.emptyToNull turns an empty string into null before it is set as the attribute
        // value; newValue itself must be non-null because toString is called on it.
        lookup.setAttribute(OPTIONS_CT, Strings.emptyToNull(newValue.toString()));
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> tags = new ArrayList<>(super.usedXmlTags());
        tags.add("lookup");
        return tags;
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Accepts TokenList and any subclass of it.
        return TokenList.class.isAssignableFrom(componentClass);
    }
}
