/*
 * Supplies code completions for the query editor by passing the text and cursor position to the
 * owning editor's jpqlSuggestionFactory with a fresh, empty offset map. It applies a picked
 * completion by splicing that suggestion's value suffix into the text at the cursor.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.common.autocomplete.StudioSuggestion;

import java.util.HashMap;
import java.util.List;

import org.vaadin.aceeditor.Suggester;
import org.vaadin.aceeditor.Suggestion;

class DsQuerySuggester implements Suggester {
    final SuggestionFieldQueryEditor editor;

    DsQuerySuggester(SuggestionFieldQueryEditor editor) {
        this.editor = editor;
    }

    @Override
    public List<Suggestion> getSuggestions(String text, int cursorPosition) {
        HashMap<String, String> offset = new HashMap<>();
        return editor.jpqlSuggestionFactory.requestHint(text, cursorPosition, offset);
    }

    @Override
    public String applySuggestion(Suggestion suggestion, String current, int position) {
        String valueAppend = ((StudioSuggestion) suggestion).getValueSuffix();
        // Every suggestion is cast to StudioSuggestion. For example, current "select e fr" at
        // position 11 with suffix "om" gives "select e from".
        return current.substring(0, position) + valueAppend + current.substring(position);
    }
}
