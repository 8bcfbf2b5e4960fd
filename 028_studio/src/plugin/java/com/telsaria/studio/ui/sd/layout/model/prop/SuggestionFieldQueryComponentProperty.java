/*
 * Maps the "query" child tag of a Suggestion component to a SuggestionFieldQuery value, with an
 * info bar icon and an editor taken from the project's UiDesignerAdapter. Reading builds a fresh
 * SuggestionFieldQuery from the first query child. Writing deletes every existing query child and
 * then lets the value write itself into the parent tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.Suggestion;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SuggestionFieldQuery;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SuggestionFieldQueryComponentProperty extends InfoBarObjectComponentProperty {
    public SuggestionFieldQueryComponentProperty() {
        super("query", null, Suggestion.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator navigator) {
        // The editor is built from the project alone. The component and navigator arguments are
        // not used.
        return UiDesignerAdapter.getInstance(screen.getProject()).createSuggestionFieldQueryEditor(screen.getProject());
    }

    @Override
    public Object getValue(Component component) {
        return ((Suggestion) component).getQuery();
    }

    @Override
    public void setValue(Component component, Object newValue) {
        ((Suggestion) component).setQuery((SuggestionFieldQuery) newValue);
    }

    @Override
    public SuggestionFieldQuery fromXml(XmlTag xmlTag) {
        if (xmlTag == null) {
            return null;
        }
        // Only the first query child is read, while _toXml removes every query child.
        XmlTag query = xmlTag.findFirstSubTag("query");
        if (query != null) {
            SuggestionFieldQuery suggestionFieldQuery = new SuggestionFieldQuery();
            suggestionFieldQuery.fromXml(query);
            return suggestionFieldQuery;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object newValue) {
        // The old query children are deleted before toXml runs, so a tag left from an earlier
        // value does not stay beside the new one.
        XmlTag[] query = xmlTag.findSubTags("query");
        for (XmlTag xmlTag1 : query) {
            xmlTag1.delete();
        }
        SuggestionFieldQuery sfq = (SuggestionFieldQuery)newValue;
        sfq.toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("query");
    }

    @NotNull
    @Override
    public String getInfoBarIcon() {
        return "img/canvas/quick-action-q.svg";
    }
}
