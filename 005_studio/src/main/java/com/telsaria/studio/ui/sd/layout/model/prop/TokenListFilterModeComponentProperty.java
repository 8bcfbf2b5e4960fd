/*
 * Applies the inherited lookup filter mode handling to token lists by moving both reading and
 * writing onto a "lookup" child element of the component's XML.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TokenListFilterModeComponentProperty extends LookupFilterModeComponentProperty {
    private static final long serialVersionUID = -9140369172973859679L;

    public static final String LOOKUP_TAG = "lookup";

    public TokenListFilterModeComponentProperty() {
        super(TokenList.class);
    }

    @Override
    public String fromXml(Element element) {
        Element el = DomUtil.getChild(element, LOOKUP_TAG);
        // With no "lookup" child the result is null; otherwise the base class reads the child as
        // if it were the component element.
        return el == null ? null : (String) super.fromXml(el);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        Element el = DomUtil.getChild(element, LOOKUP_TAG);
        // Creates the child on first write and reuses it afterwards, so saves never duplicate it.
        if (el == null) {
            el = DomUtil.appendChild(element, LOOKUP_TAG);
        }
        super._toXml(el, value, app);
    }
}
