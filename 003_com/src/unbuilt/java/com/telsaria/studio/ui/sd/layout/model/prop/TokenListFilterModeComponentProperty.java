/*
 * Stores the lookup filter mode of a TokenList inside a "lookup" child element, reusing the
 * superclass's reading and writing on that child instead of on the component element.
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
    public String fromXml(Element xml) {
        final Element e = DomUtil.getChild(xml, LOOKUP_TAG);
        // No lookup child gives null; otherwise the superclass reads its value from the child.
        return e == null ? null: (String) super.fromXml(e);
    }

    @Override
    protected void _toXml(Element root, Object value, App app) {
        Element e = DomUtil.getChild(root, LOOKUP_TAG);
        if (e == null) {
            // Created on demand so the superclass always has a lookup child to write into.
            e = DomUtil.appendChild(root, LOOKUP_TAG);
        }
        super._toXml(e, value, app);
    }
}
