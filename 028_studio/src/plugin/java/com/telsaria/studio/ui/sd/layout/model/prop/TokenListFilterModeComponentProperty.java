/*
 * Reuses the lookup filter mode logic for token lists but moves it into a lookup child element.
 * Reads pass to the parent only when that child exists and return null otherwise. Writes create
 * the child first, so the parent writes into the child instead of into the component tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

public class TokenListFilterModeComponentProperty extends LookupFilterModeComponentProperty {

    private static final long serialVersionUID = -9140369172973859679L;

    public static final String LOOKUP_TAG = "lookup";

    public TokenListFilterModeComponentProperty() {
        super(TokenList.class);
    }

    @Override
    public String fromXml(XmlTag element) {
        XmlTag lookupTag = element.findFirstSubTag(LOOKUP_TAG);
        return lookupTag == null ? null : super.fromXml(lookupTag);
    }

    @Override
    protected void _toXml(XmlTag element, Object value) {
        XmlTag lookupTag = element.findFirstSubTag(LOOKUP_TAG);
        if (lookupTag == null) {
            lookupTag = CubaXmlUtil.addSubTag(element, LOOKUP_TAG);
        }
        super._toXml(lookupTag, value);
    }
}
