package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Suggestion;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.SuggestionFieldQueryEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SuggestionFieldQuery;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

/**
 * Binds the query of a Suggestion component to a SuggestionFieldQuery, its editor and a "query"
 * XML child. fromXml finds that child and has a new value read it. _toXml removes every "query"
 * child and then lets the value write itself. The same tag is used for reading, removing and
 * usedXmlTags.
 */
public class SuggestionFieldQueryComponentProperty extends ObjectComponentProperty {

    public SuggestionFieldQueryComponentProperty() {
        super("query", null, Suggestion.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component screenComponent, App app, Screen screen, NavigationListener navigationListener) {
        // The editor receives only the App; the screen, component and navigation listener are not
        // passed to it.
        return new SuggestionFieldQueryEditor(app);
    }

    @Override
    public Object getValue(Component screenComponent) {
        return ((Suggestion) screenComponent).getQuery();
    }

    @Override
    public void setValue(Component screenComponent, Object value) {
        ((Suggestion) screenComponent).setQuery((SuggestionFieldQuery) value);
    }

    @Override
    public SuggestionFieldQuery fromXml(Element e) {
        // A null element and an element without a "query" child both give null.
        if (e == null)
            return null;

        Element valueEl = DomUtil.getChild(e, "query");
        if (valueEl != null) {
            SuggestionFieldQuery val = new SuggestionFieldQuery();
            val.fromXml(valueEl);
            return val;
        } else
            return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Removing earlier "query" children first keeps a save from leaving the old query beside
        // the one written next.
        List<Element> children = DomUtil.getChildren(element, "query");
        for (Element child : children) {
            element.removeChild(child);
        }
        ((SuggestionFieldQuery) value).toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("query");
    }
}
