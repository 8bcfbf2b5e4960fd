/*
 * Lists the fetch modes, each with a text id equal to its constant name.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nullable;

public enum FetchMode {
    AUTO("AUTO"),
    UNDEFINED("UNDEFINED"),
    JOIN("JOIN"),
    BATCH("BATCH");

    private String id;

    FetchMode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public static FetchMode fromId (String id) {
        // Matches the id exactly and case-sensitively, and returns null for an unknown or null id.
        for (FetchMode at : values()) {
            if (at.getId().equals(id)) {
                return at;
            }
        }
        return null;
    }
}
