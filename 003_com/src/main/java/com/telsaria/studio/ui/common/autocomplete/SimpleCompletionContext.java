package com.telsaria.studio.ui.common.autocomplete;

/**
 * CompletionContext that stores the position and value given to its constructor and has no
 * setters. JpqlSuggester builds one from the caret position and the query text.
 */
public class SimpleCompletionContext implements CompletionContext {

    private int position;
    private Object value;

    public SimpleCompletionContext(int position, Object value) {
        this.position = position;
        this.value = value;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
