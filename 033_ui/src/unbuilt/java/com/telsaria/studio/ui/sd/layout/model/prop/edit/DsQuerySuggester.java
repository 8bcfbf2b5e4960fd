/*
 * Connects the Ace editor's suggestion hooks to the owning SuggestionFieldQueryEditor. Suggestions
 * come from the owner's jpqlSuggestionFactory, given the text, the cursor and a new empty context
 * map on each request.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.common.suggestion.JpqlSuggestion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.vaadin.aceeditor.Suggester;
import org.vaadin.aceeditor.Suggestion;

class DsQuerySuggester implements Suggester {

     final SuggestionFieldQueryEditor owner;

     DsQuerySuggester(SuggestionFieldQueryEditor owner) {
        this.owner = owner;
    }

    @Override
    public List<Suggestion> getSuggestions(String text, int cursorIndex) {
        Map<String, Object> context = new HashMap<>();
        return owner.jpqlSuggestionFactory.a(text, cursorIndex, context);
    }

    @Override
    public String applySuggestion(Suggestion selectedSuggestion, String text, int cursorIndex) {
        JpqlSuggestion suggestion = (JpqlSuggestion) selectedSuggestion;
        // The selected suggestion must be a JpqlSuggestion or the cast throws. The string from a()
        // is spliced in at the cursor, so "from |x" with the cursor at 5 and a() giving "Order"
        // becomes "from Orderx".
        return text.substring(0, cursorIndex) + suggestion.a() + text.substring(cursorIndex);
    }
}
