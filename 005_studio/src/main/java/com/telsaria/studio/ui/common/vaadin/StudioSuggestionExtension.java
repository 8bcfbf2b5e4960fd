/*
 * An Ace editor suggestion extension whose shared state is StudioSuggesterState, which adds a
 * cutEnterKeyHandler flag for the client side. Both getState overrides only cast the parent's
 * state object to that type.
 */
package com.telsaria.studio.ui.common.vaadin;

import com.telsaria.studio.ui.client.codeeditor.StudioSuggesterState;

import org.vaadin.aceeditor.Suggester;
import org.vaadin.aceeditor.SuggestionExtension;

public class StudioSuggestionExtension extends SuggestionExtension {

    public StudioSuggestionExtension(Suggester suggester) {
        super(suggester);
    }

    public void setCutEnterKeyHandler(boolean cutEnterKeyHandler) {
        // The no-argument getState marks the state dirty, so the new flag is sent to the client on
        // the next response.
        getState().cutEnterKeyHandler = cutEnterKeyHandler;
    }

    @Override
    protected StudioSuggesterState getState(boolean markAsDirty) {
        return (StudioSuggesterState) super.getState(markAsDirty);
    }

    @Override
    public StudioSuggesterState getState() {
        return (StudioSuggesterState) super.getState();
    }
}
