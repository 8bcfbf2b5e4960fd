/*
 * Adds the query and the four suggestion settings to the inherited picker field, starting from the
 * same defaults as SuggestionField. getQuery and setQuery carry @Override because they implement
 * Suggestion; the other accessors are plain bean properties.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SuggestionFieldQuery;
import com.vaadin.ui.TextField;

/**
 * Design-time suggestionPickerField: a picker field whose suggestions come from a query.
 */
@VaadinComponent(TextField.class)
@DisplayName("suggestionPickerField")
public class SuggestionPickerField extends PickerField implements Suggestion {

    /**
     * Null until setQuery is called.
     */
    private SuggestionFieldQuery query;
    /**
     * Starts from the same values as SuggestionField: 300, 0, 10 and "auto". The setters store any
     * value given, without checks.
     */
    private int asyncSearchDelayMs = 300;
    private int minSearchStringLength = 0;
    private int suggestionsLimit = 10;
    private String popupWidth = "auto";

    @Override
    public SuggestionFieldQuery getQuery() {
        return query;
    }

    @Override
    public void setQuery(SuggestionFieldQuery query) {
        this.query = query;
    }

    public int getAsyncSearchDelayMs() {
        return asyncSearchDelayMs;
    }

    public void setAsyncSearchDelayMs(int asyncSearchDelayMs) {
        this.asyncSearchDelayMs = asyncSearchDelayMs;
    }

    public int getMinSearchStringLength() {
        return minSearchStringLength;
    }

    public void setMinSearchStringLength(int minSearchStringLength) {
        this.minSearchStringLength = minSearchStringLength;
    }

    public int getSuggestionsLimit() {
        return suggestionsLimit;
    }

    public void setSuggestionsLimit(int suggestionsLimit) {
        this.suggestionsLimit = suggestionsLimit;
    }

    public String getPopupWidth() {
        return popupWidth;
    }

    public void setPopupWidth(String popupWidth) {
        this.popupWidth = popupWidth;
    }
}
