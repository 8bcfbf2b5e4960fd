// Stand-in for org.vaadin.aceeditor.Suggestion of the AceEditor Vaadin add-on (not served on Maven
// Central): one entry of a suggestion list.
package org.vaadin.aceeditor;

import java.io.Serializable;

public class Suggestion implements Serializable {

    private final String displayText;
    private final String descriptionText;
    private final String suggestionText;

    public Suggestion(String displayText, String suggestionText, String descriptionText) {
        this.displayText = displayText;
        this.descriptionText = descriptionText;
        this.suggestionText = suggestionText;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public String getSuggestionText() {
        return suggestionText;
    }
}
