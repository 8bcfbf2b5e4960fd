/*
 * Enumerates fetch strategies, each tagged with a string id equal to its constant name, and looks
 * a constant up by that id.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nullable;

public enum FetchType {
    AUTO("AUTO"),
    UNDEFINED("UNDEFINED"),
    JOIN("JOIN"),
    BATCH("BATCH");

    private String id;

    FetchType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public static FetchType fromId(String id) {
        // Case-sensitive scan; an unknown or null id falls through to null.
        for (FetchType type : values()) {
            if (type.getId().equals(id))
                return type;
        }
        return null;
    }
}
