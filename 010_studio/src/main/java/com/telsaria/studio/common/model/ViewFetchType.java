/*
 * Lists view fetch types, each with a string id equal to its constant name, and findById maps an
 * id back to its constant.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nullable;

public enum ViewFetchType {

    AUTO("AUTO"),
    UNDEFINED("UNDEFINED"),
    JOIN("JOIN"),
    BATCH("BATCH");

    private String id;

    ViewFetchType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns null for an unmatched or null id, since equals is called on the constant's id and
     * never on the argument.
     */
    @Nullable
    public static ViewFetchType findById(String id) {
        for (ViewFetchType fetchType : values()) {
            if (fetchType.getId().equals(id)) {
                return fetchType;
            }
        }
        return null;
    }
}
