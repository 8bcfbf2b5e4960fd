/*
 * Base Suggester that inserts the chosen suggestion's replacement text at the caret. For example,
 * "abc" at pos 2 with replacement "x" gives "abxc".
 */
package com.telsaria.studio.ui.common.autocomplete;

import org.vaadin.aceeditor.Suggester;
import org.vaadin.aceeditor.Suggestion;

public abstract class AbstractSuggester implements Suggester {

    @Override
    public String applySuggestion(Suggestion suggestion, String val, int pos) {
        // Only CompletionSuggestion instances can be applied; any other Suggestion type fails this
        // cast.
        CompletionSuggestion cs = (CompletionSuggestion) suggestion;
        return val.substring(0, pos) + cs.getReplacement() + val.substring(pos);
    }
}
