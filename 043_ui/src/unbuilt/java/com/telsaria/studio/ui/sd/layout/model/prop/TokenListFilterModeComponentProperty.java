/*
 * Stores a TokenList's filter mode on its lookup child tag, handing the attribute work to the
 * parent class with that child in place of the component tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.intellij.psi.xml.XmlTag;

public class TokenListFilterModeComponentProperty extends LookupFilterModeComponentProperty {

    private static final long serialVersionUID = -9140369172973859679L;

    public static final String LOOKUP_TAG = "lookup";

    public TokenListFilterModeComponentProperty() {
        super(TokenList.class);
    }

    @Override
    public String fromXml(XmlTag element) {
        XmlTag lookup = element.findFirstSubTag(LOOKUP_TAG);
        // No lookup tag means no filter mode has been set, so null is returned.
        if (lookup == null) {
            return null;
        }

        return super.fromXml(lookup);
    }

    @Override
    protected void _toXml(XmlTag element, Object newValue) {
        XmlTag lookup = element.findFirstSubTag(LOOKUP_TAG);
        if (lookup == null) {
            // Created on write when absent, so super._toXml always gets a tag to write to.
            lookup = CubaXmlUtil.addSubTag(element, LOOKUP_TAG);
        }

        super._toXml(lookup, newValue);
    }
}
