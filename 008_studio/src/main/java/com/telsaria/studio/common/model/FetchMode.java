/*
 * Lists the fetch mode choices, each carrying a string id equal to its constant name, and finds a
 * mode from such an id.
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
    public static FetchMode fromId(String id) {
        for (FetchMode value : values()) {
            if (value.getId().equals(id)) {
                return value;
            }
        }
        return null;
    }
}
