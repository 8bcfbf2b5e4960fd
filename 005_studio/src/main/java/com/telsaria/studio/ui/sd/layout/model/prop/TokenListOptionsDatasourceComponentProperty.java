/*
 * Stores the datasource that supplies a TokenList's options as an optionsDatasource attribute on
 * the component's lookup child, the same child the other TokenList lookup properties use. Reading
 * leaves the DOM untouched and falls back to an empty string, while writing reuses or appends the
 * child through getLookupElement.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TokenListOptionsDatasourceComponentProperty extends DatasourceComponentProperty {
    public static final String LOOKUP = "lookup";
    public static final String OPTIONS_DS = "optionsDatasource";

    public TokenListOptionsDatasourceComponentProperty() {
        super(OPTIONS_DS, null, TokenList.class);
    }

    @Override
    public String fromXml(Element element) {
        // A missing attribute or a missing lookup child yields an empty string.
        Element lookupEl = DomUtil.getChild(element, LOOKUP);
        return lookupEl == null ? "" : lookupEl.getAttribute(OPTIONS_DS);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        Element lookupEl = getLookupElement(element);
        lookupEl.setAttribute(OPTIONS_DS, value.toString());
    }

    @Nonnull
    private Element getLookupElement(Element element) {
        // An existing lookup child is reused so that values written by other lookup properties
        // stay on one element; a new one is appended only when none exists.
        Element lookupEl = DomUtil.getChild(element, LOOKUP);
        if (lookupEl == null) {
            lookupEl = DomUtil.appendChild(element, LOOKUP);
        }
        return lookupEl;
    }

    @Override
    public List<String> usedXmlTags() {
        List<String> list = new ArrayList<>(super.usedXmlTags());
        list.add(LOOKUP);
        return list;
    }
}
