/*
 * Gives suggestion factories the editor's text and its cursor offset.
 */
package com.telsaria.studio.ui.common.autocomplete;

public interface AutoCompleteSupport {
    int getCursorPosition();

    Object getValue();
}
