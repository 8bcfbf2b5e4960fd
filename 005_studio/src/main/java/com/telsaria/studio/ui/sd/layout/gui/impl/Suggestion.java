package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.model.prop.value.SuggestionFieldQuery;

/**
 * Components whose suggestions come from a query (suggestionField, suggestionPickerField). The
 * suggestion settings (asyncSearchDelayMs, minSearchStringLength, suggestionsLimit, popupWidth)
 * are read and written by name through the implementors' accessors.
 */
public interface Suggestion {

    SuggestionFieldQuery getQuery();

    void setQuery(SuggestionFieldQuery query);
}
