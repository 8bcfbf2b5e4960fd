package com.telsaria.studio.common;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Something that keeps named values for its callers, such as a dialog that remembers which
 * kind of question it asks.
 */
public interface AttributeHolder {

    /**
     * The value stored under name, or null when there is none.
     */
    @Nullable
    <T> T getAttribute(@Nonnull String name);

    /**
     * Stores value under name; a null value clears the name.
     */
    <T> void setAttribute(@Nonnull String name, @Nullable T value);
}
