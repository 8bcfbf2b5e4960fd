/*
 * Holds a fixed cursor position and value given at construction. There are no setters, so the
 * getters return exactly those two.
 */
package com.telsaria.studio.ui.common.autocomplete;

public class AutoCompleteSupportImpl implements AutoCompleteSupport {

    private int cursor;
    private Object value;

    public AutoCompleteSupportImpl(int cursor, Object value) {
        this.cursor = cursor;
        this.value = value;
    }

    @Override
    public int getCursorPosition() {
        return cursor;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
