package com.telsaria.studio.ui.common.autocomplete;

import org.vaadin.aceeditor.Suggestion;

/**
 * Carries one ace editor autocomplete entry: the display text, the full value, the text to insert,
 * and the start and end offsets of the span it covers. The display text fills both the display and
 * description slots of the Suggestion superclass.
 */
public class CompletionSuggestion extends Suggestion {

    String displayText;
    String value;

    String replacement;

    int start;
    int end;

    public CompletionSuggestion(CompletionContext ctx, String displayText, String value, String replacement, int start, int end) {
        super(displayText, value, displayText);
        this.displayText = displayText;
        this.value = value;
        this.replacement = replacement;
        // A negative offset falls back to the caret, so start -1 with the caret at 7 stores 7.
        this.start = start < 0 ? ctx.getPosition() : start;
        this.end = end < 0 ? ctx.getPosition() : end;

        // Clamping to the value's length runs only when the context has a value; with a null value
        // the offsets are stored as computed above.
        Object sourceValue = ctx.getValue();
        if (sourceValue != null) {
            int length = sourceValue.toString().length();
            if (start > length) {
                this.start = length;
            }
            if (end > length) {
                this.end = length;
            }
        }
    }

    public String getReplacement() {
        return replacement;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getValue() {
        return value;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
