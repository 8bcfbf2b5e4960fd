/*
 * Holds one editor autocomplete suggestion: the label shown in the list, the full value, the
 * suffix still to be typed, and the start and end offsets of the text it covers. The constructor
 * takes both offsets from the source's cursor when they are negative, and caps them at the current
 * text length when they are larger.
 */
package com.telsaria.studio.ui.common.autocomplete;

import org.vaadin.aceeditor.Suggestion;

public class StudioSuggestion extends Suggestion {
    String displayText;
    String valueText;
    String valueSuffix;
    int startPosition;
    int endPosition;

    public StudioSuggestion(AutoCompleteSupport source,
                            String displayText,
                            String valueText,
                            String valueSuffix,
                            int startPosition,
                            int endPosition)
    {
        super(displayText, valueText, displayText);
        this.displayText = displayText;
        this.valueText = valueText;
        this.valueSuffix = valueSuffix;
        // A negative offset stands for the cursor. For example, -1 with the cursor at 12 gives 12.
        this.startPosition = startPosition < 0 ? source.getCursorPosition() : startPosition;
        this.endPosition = endPosition < 0 ? source.getCursorPosition() : endPosition;

        // The caps test the raw arguments, not the adjusted fields. With the value "abc" and
        // startPosition 7, the start becomes 3, and a null value skips capping altogether.
        Object origValue = source.getValue();
        if (origValue != null) {
            int origValueLength = origValue.toString().length();
            if (startPosition > origValueLength) {
                this.startPosition = origValueLength;
            }
            if (endPosition > origValueLength) {
                this.endPosition = origValueLength;
            }
        }
    }

    public String getValueSuffix() {
        return valueSuffix;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getValueText() {
        return valueText;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

}
