/*
 * Feeds attribute completions to a value editor by passing text, caret position and the entity of
 * the owner's FTS item to AttributeSuggestions.suggest.
 */
package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.ui.common.autocomplete.AbstractSuggester;
import com.telsaria.studio.ui.common.autocomplete.AttributeSuggestions;
import com.telsaria.studio.ui.common.autocomplete.SimpleCompletionContext;

import java.util.List;

import org.vaadin.aceeditor.Suggestion;

class AttributeSuggester extends AbstractSuggester {

    final FtsItemEditor owner;

    AttributeSuggester(FtsItemEditor owner) {
        this.owner = owner;
    }

    public List<Suggestion> getSuggestions(String text, int pos) {
        SimpleCompletionContext context = new SimpleCompletionContext(pos, text);
        // Only the first argument is trimmed; the context keeps the untrimmed text, and both get
        // the same pos.
        return AttributeSuggestions.suggest(text.trim(), pos, owner.item.getEntity(), context);
    }
}
