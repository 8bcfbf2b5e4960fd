/*
 * Maps the two visibility levels to their text ids, with PROTECTED as the default.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum Visibility {
    PROTECTED("protected"),
    PRIVATE("private");

    private String id;

    Visibility(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getIdOrNull() {
        // Returns null for PROTECTED and the id for any other constant.
        return this == PROTECTED ? null : id;
    }

    @Nonnull
    public static Visibility fromId(@Nullable String id) {
        // A null or unmatched id matches no constant and yields PROTECTED, never null.
        for (Visibility at : values()) {
            if (at.getId().equals(id)) {
                return at;
            }
        }
        return PROTECTED;
    }
}
