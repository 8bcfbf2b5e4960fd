/*
 * Three temporal kinds, each with an id equal to its constant name, and toString returns that id.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nullable;

public enum TemporalType {
    DATE("DATE"),
    TIME("TIME"),
    TIMESTAMP("TIMESTAMP");

    private String id;

    TemporalType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public static TemporalType fromId(String id) {
        for (TemporalType value : values()) {
            if (value.getId().equals(id)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return id;
    }
}
