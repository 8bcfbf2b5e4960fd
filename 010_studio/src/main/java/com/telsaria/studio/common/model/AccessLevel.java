/*
 * Enumerates the two access levels with their string ids and converts between an id and a level,
 * with PROTECTED as the fallback.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum AccessLevel {
    PROTECTED("protected"),
    PRIVATE("private");

    private String id;

    AccessLevel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String toSaveValue() {
        // 'protected' is default
        return this == PROTECTED ? null : id;
    }

    /**
     * Null or unknown ids match no constant and give PROTECTED.
     */
    @Nonnull
    public static AccessLevel fromId(@Nullable String id) {
        for (AccessLevel accessLevel : values()) {
            if (accessLevel.getId().equals(id)) {
                return accessLevel;
            }
        }
        return PROTECTED;
    }
}
