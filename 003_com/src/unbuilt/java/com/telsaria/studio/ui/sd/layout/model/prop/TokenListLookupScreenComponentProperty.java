/*
 * Keeps the lookup screen of a TokenList as the "lookupScreen" attribute of a "lookup" child
 * element, with screen-reference behaviour from the superclass. A missing lookup child reads as
 * "", and writing creates the child when it is not there yet.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TokenListLookupScreenComponentProperty extends ScreenComponentProperty {

    public static final String LOOKUP = "lookup";
    public static final String LOOKUP_SCREEN = "lookupScreen";

    public TokenListLookupScreenComponentProperty() {
        super(LOOKUP_SCREEN, null, TokenList.class);
    }

    @Override
    public String fromXml(Element xml) {
        Element lookup = DomUtil.getChild(xml, LOOKUP);
        return lookup == null ? "" : lookup.getAttribute(LOOKUP_SCREEN);
    }

    @Override
    protected void _toXml(Element root, Object value, App app) {
        // The value is written through toString(), so a value must be present when this is called.
        getLookupElement(root).setAttribute(LOOKUP_SCREEN, value.toString());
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
        // Copied into a new list so adding "lookup" leaves the list the superclass returned
        // unchanged.
        List<String> tags = new ArrayList<>(super.usedXmlTags());
        tags.add(LOOKUP);
        return tags;
    }
}
