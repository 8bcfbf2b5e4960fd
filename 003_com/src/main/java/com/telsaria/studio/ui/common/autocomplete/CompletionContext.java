package com.telsaria.studio.ui.common.autocomplete;

/**
 * Exposes the caret position and the value being completed to suggestion builders.
 */
public interface CompletionContext {

    int getPosition();

    Object getValue();
}
