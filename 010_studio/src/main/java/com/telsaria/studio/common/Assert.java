package com.telsaria.studio.common;

import javax.annotation.Nullable;

/**
 * Argument checks under the name these parts use; notNull throws IllegalArgumentException with
 * the message, like Preconditions.
 */
public final class Assert {

    private Assert() {
    }

    public static void notNull(Object reference, @Nullable String errorMessage) {
        Preconditions.checkNotNull(reference, errorMessage);
    }
}
