/*
 * Applies a suggestion by inserting only its suffix at the cursor, since the prefix is already
 * typed, and requires every suggestion to be a StudioSuggestion.
 */
package com.telsaria.studio.ui.common.autocomplete;

import org.vaadin.aceeditor.Suggester;
import org.vaadin.aceeditor.Suggestion;

public abstract class StudioSuggester implements Suggester {
    @Override
    public String applySuggestion(Suggestion sugg, String text, int cursor) {
        StudioSuggestion studioSuggestion = (StudioSuggestion)sugg;
        return text.substring(0,cursor) + studioSuggestion.getValueSuffix() + text.substring(cursor);
    }
}
