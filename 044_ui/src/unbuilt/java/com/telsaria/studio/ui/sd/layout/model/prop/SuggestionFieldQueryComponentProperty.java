/*
 * Ties a suggestion component's query to the layout XML and to a dedicated editor. fromXml reads
 * the first query sub-tag into a new SuggestionFieldQuery. _toXml deletes every existing query
 * sub-tag and then has the query write itself into the tag. Reads and writes on the component use
 * direct casts, so the component must be a Suggestion.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Suggestion;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.SuggestionFieldQueryEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SuggestionFieldQuery;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

public class SuggestionFieldQueryComponentProperty extends ObjectComponentProperty {

    public SuggestionFieldQueryComponentProperty() {
        super("query", null, Suggestion.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        return new SuggestionFieldQueryEditor(screen.getProject());
    }

    @Override
    public Object getValue(Component component) {
        // Any other component type throws ClassCastException.
        return ((Suggestion) component).getQuery();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Suggestion) component).setQuery(((SuggestionFieldQuery) value));
    }

    @Override
    public SuggestionFieldQuery fromXml(XmlTag xmlTag) {
        // A null tag and a tag without a query sub-tag both give null.
        if (xmlTag == null) {
            return null;
        }

        XmlTag subTag = xmlTag.findFirstSubTag("query");
        if (subTag != null) {
            SuggestionFieldQuery query = new SuggestionFieldQuery();
            query.fromXml(subTag);
            return query;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        XmlTag[] subTags = xmlTag.findSubTags("query");
        for (XmlTag subTag : subTags) {
            subTag.delete();
        }

        // The cast needs a SuggestionFieldQuery. A null value throws at query.toXml, after the old
        // query sub-tags are already removed.
        SuggestionFieldQuery query = (SuggestionFieldQuery) value;
        query.toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        // Declares the query sub-tag as belonging to this property.
        return Collections.singletonList("query");
    }
}
