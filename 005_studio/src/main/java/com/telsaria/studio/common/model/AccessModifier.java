/*
 * Two access levels with their keyword ids, where PROTECTED is the default both when saving and
 * when loading.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum AccessModifier {
    PROTECTED("protected"),
    PRIVATE("private");

    private String id;

    AccessModifier(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String toSaveValue() {
        // Saves PROTECTED as null, and fromId maps null back to PROTECTED, so the round trip
        // holds.
        return this == PROTECTED ? null : id;
    }

    @Nonnull
    public static AccessModifier fromId(@Nullable String id) {
        for (AccessModifier am : values()) {
            if (am.getId().equals(id)) {
                return am;
            }
        }
        // Null or unrecognised ids fall back to PROTECTED.
        return PROTECTED;
    }
}
