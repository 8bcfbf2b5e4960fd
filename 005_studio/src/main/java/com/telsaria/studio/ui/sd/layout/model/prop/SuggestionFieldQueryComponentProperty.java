/*
 * Connects the query of a Suggestion component to the layout editor and to screen XML. The value
 * lives in a query child element: fromXml reads it into a SuggestionFieldQuery, and _toXml removes
 * any existing query children and then lets the query write itself. createHandler supplies a fresh
 * SuggestionFieldQueryEditor.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Suggestion;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.SuggestionFieldQueryEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SuggestionFieldQuery;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class SuggestionFieldQueryComponentProperty extends ObjectComponentProperty {
    public SuggestionFieldQueryComponentProperty() {
        super("query", null, Suggestion.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        // A new editor is made on each call, and the component, screen and navigator are not
        // passed to it.
        return new SuggestionFieldQueryEditor(app);
    }

    @Override
    public Object getValue(Component component) {
        return ((Suggestion) component).getQuery();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((Suggestion) component).setQuery((SuggestionFieldQuery) value);
    }

    @Override
    public SuggestionFieldQuery fromXml(Element element) {
        // A null element, or one without a query child, gives null.
        if (element == null)
            return null;

        Element queryEl = DomUtil.getChild(element, "query");

        if (queryEl != null) {
            SuggestionFieldQuery value = new SuggestionFieldQuery();
            value.fromXml(queryEl);
            return value;
        }

        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Old query children are removed first so that none of them remain beside what query.toXml
        // writes.
        for (Element el : DomUtil.getChildren(element, "query")) {
            element.removeChild(el);
        }
        SuggestionFieldQuery query = (SuggestionFieldQuery) value;
        // Assumes a non-null value, because it is dereferenced without a check.
        query.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("query");
    }
}
