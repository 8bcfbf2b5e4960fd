/*
 * Maps the boolean lookup flag of a TokenList to a "lookup" attribute on a "lookup" child element,
 * for example <lookup lookup="true"/>. Reading gives false when the child is missing, and writing
 * creates the child first.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TokenListLookupComponentProperty extends BooleanComponentProperty {

    public static final String LOOKUP = "lookup";

    public TokenListLookupComponentProperty() {
        super(LOOKUP, Boolean.FALSE, TokenList.class);
    }

    @Override
    public Boolean fromXml(Element xml) {
        Element lookup = DomUtil.getChild(xml, LOOKUP);
        // Boolean.valueOf is true only for "true" in any case, so an absent attribute, which DOM
        // reads as "", also yields false.
        return lookup == null ? Boolean.FALSE : Boolean.valueOf(lookup.getAttribute(LOOKUP));
    }

    @Override
    protected void _toXml(Element root, Object value, App app) {
        getLookupElement(root).setAttribute(LOOKUP, value.toString());
    }

    @Nonnull
    private Element getLookupElement(Element root) {
        Element lookup = DomUtil.getChild(root, LOOKUP);
        if (lookup == null) {
            lookup = DomUtil.appendChild(root, LOOKUP);
        }
        return lookup;
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> tags = new ArrayList<>(super.usedXmlTags());
        // Copied into a new list so adding "lookup" leaves the list the superclass returned
        // unchanged.
        tags.add(LOOKUP);
        return tags;
    }
}
