/*
 * Records a token list's multiselect flag in the multiselect attribute of the lookup element, with
 * FALSE as the default. Writes use the value's toString, so TRUE is stored as true. The lookup tag
 * name is added to the inherited usedXmlTags list.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.TokenListLookupTagProperty;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

public class TokenListMultiselectComponentProperty extends BooleanComponentProperty
        implements TokenListLookupTagProperty {

    public static final String MULTISELECT = "multiselect";

    public TokenListMultiselectComponentProperty() {
        super(MULTISELECT, Boolean.FALSE, TokenList.class);
    }

    @Override
    public Boolean fromXml(XmlTag element) {
        XmlTag lookupElem = getLookupElement(element);
        // A missing lookup element, a missing attribute, or any text other than true in any letter
        // case all read as FALSE.
        return lookupElem == null ? Boolean.FALSE : Boolean.valueOf(lookupElem.getAttributeValue(MULTISELECT));
    }

    @Override
    protected void _toXml(XmlTag element, Object value) {
        getLookupElementNN(element).setAttribute(MULTISELECT, value.toString());
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> xmlTags = new ArrayList<>(super.usedXmlTags());
        xmlTags.add("lookup");
        return xmlTags;
    }
}
