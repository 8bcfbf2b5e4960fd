/*
 * Maps a token list's optionsDatasource attribute onto the nested lookup child tag instead of the
 * component tag, and reuses the datasource property behaviour for everything else. Reading and
 * writing resolve the child through getLookupElement, which adds it when it is missing.
 * usedXmlTags reports lookup in addition to the parent's tags.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class TokenListOptionsDatasourceComponentProperty extends DatasourceComponentProperty {
    public static final String LOOKUP = "lookup";
    public static final String OPTIONS_DS = "optionsDatasource";

    public TokenListOptionsDatasourceComponentProperty() {
        super(OPTIONS_DS, null, TokenList.class);
    }

    @Override
    public String fromXml(XmlTag xmlTag) {
        return getLookupElement(xmlTag).getAttributeValue(OPTIONS_DS);
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object o) {
        getLookupElement(xmlTag).setAttribute(OPTIONS_DS, o.toString());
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
    public boolean isValid(Class componentClass) {
        // Limits the property to TokenList and its subclasses, replacing whatever check the parent
        // class applies.
        return TokenList.class.isAssignableFrom(componentClass);
    }

}
