// Stand-in for org.vaadin.aceeditor.SuggestionExtension of the AceEditor Vaadin add-on (not served
// on Maven Central). Without the add-on's client code no suggestion popup is shown; the extension
// keeps its suggester and shared state so that the Studio code runs unchanged.
package org.vaadin.aceeditor;

import com.vaadin.server.AbstractExtension;

import org.vaadin.aceeditor.client.SuggesterState;

public class SuggestionExtension extends AbstractExtension {

    private final Suggester suggester;

    public SuggestionExtension(Suggester suggester) {
        this.suggester = suggester;
    }

    public Suggester getSuggester() {
        return suggester;
    }

    public void setSuggestOnDot(boolean suggestOnDot) {
        getState().suggestOnDot = suggestOnDot;
    }

    public boolean isSuggestOnDot() {
        return getState(false).suggestOnDot;
    }

    public void extend(AceEditor editor) {
        super.extend(editor);
    }

    @Override
    protected SuggesterState getState() {
        return (SuggesterState) super.getState();
    }

    @Override
    protected SuggesterState getState(boolean markAsDirty) {
        return (SuggesterState) super.getState(markAsDirty);
    }
}
