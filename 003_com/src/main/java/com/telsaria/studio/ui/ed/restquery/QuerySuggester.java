/*
 * Feeds the code editor's completions by passing the panel's parameter names, under the key "REST
 * query", to its JPQL suggestion factory, and splices a chosen suggestion in at the cursor.
 */
package com.telsaria.studio.ui.ed.restquery;

import com.telsaria.studio.ui.common.autocomplete.StudioSuggestion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.vaadin.aceeditor.Suggester;
import org.vaadin.aceeditor.Suggestion;

class QuerySuggester implements Suggester {

    final RestQueryPropertiesPanel panel;

    QuerySuggester(RestQueryPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public List<Suggestion> getSuggestions(String text, int pos) {
        List<String> names = panel.getParamsNames();
        Map<String, Object> suggestions = new HashMap<>();
        suggestions.put("REST query", names);
        return panel.jpqlSuggestionFactory.requestHint(text, pos, suggestions);
    }

    @Override
    public String applySuggestion(Suggestion suggestion, String text, int pos) {
        StudioSuggestion cs = (StudioSuggestion) suggestion;
        String insertText = cs.getValueSuffix();
        // Only the value suffix is inserted: text "a.b" with pos 2 and suffix "x" gives "a.xb". A
        // suggestion that is not a StudioSuggestion fails the cast above.
        return text.substring(0, pos) + insertText + text.substring(pos);
    }
}
