package com.telsaria.studio.common;

import javax.annotation.Nullable;

/**
 * Null checks. checkNotNull and notNull throw IllegalArgumentException, like Preconditions;
 * checkState throws IllegalStateException, for a value the model was expected to hold.
 */
public final class Checks {
    private Checks() {
    }

    public static void checkNotNull(Object reference) {
        Preconditions.checkNotNull(reference);
    }

    public static void checkNotNull(Object reference, @Nullable String errorMessage) {
        Preconditions.checkNotNull(reference, errorMessage);
    }

    public static void notNull(Object reference, @Nullable String errorMessage) {
        Preconditions.checkNotNull(reference, errorMessage);
    }

    public static void checkState(Object reference, @Nullable String errorMessage) {
        if (reference == null) {
            // A null message becomes the text "null".
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }
}
