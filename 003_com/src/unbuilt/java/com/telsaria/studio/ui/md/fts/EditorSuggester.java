package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.ui.common.autocomplete.AbstractSuggester;
import com.telsaria.studio.ui.common.autocomplete.SimpleCompletionContext;
import com.telsaria.studio.ui.common.autocomplete.SuggestionFactory;

import java.util.List;

import org.vaadin.aceeditor.Suggestion;

class EditorSuggester extends AbstractSuggester {

    final FtsItemEditor owner;

    EditorSuggester(FtsItemEditor owner) {
        this.owner = owner;
    }

    /**
     * Suggestions come from the entity of the item the editor holds at call time, based on the
     * text and caret position.
     */
    public List<Suggestion> getSuggestions(String text, int pos) {
        SimpleCompletionContext context = new SimpleCompletionContext(pos, text);
        return SuggestionFactory.suggest(text, pos, owner.item.getEntity(), context);
    }
}
