/*
 * Base Ace suggester that applies a suggestion by inserting only its remaining suffix at the
 * cursor.
 */
package com.telsaria.studio.ui.common.autocomplete;

import org.vaadin.aceeditor.Suggester;
import org.vaadin.aceeditor.Suggestion;

public abstract class StudioSuggester implements Suggester {

    @Override
    public String applySuggestion(Suggestion suggestion, String textBeforeSuggestion, int cursorPosition) {
        // Every suggestion must be a StudioSuggestion. With "entity.na" before the cursor and the
        // suffix "me", the result is "entity.name".
        StudioSuggestion realSuggestion = (StudioSuggestion) suggestion;
        return textBeforeSuggestion.substring(0, cursorPosition) + realSuggestion.getValueSuffix()
                + textBeforeSuggestion.substring(cursorPosition);
    }

}
