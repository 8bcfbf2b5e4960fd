/*
 * Lists the kinds of entity primary key, each with a stored value and a display name. Constants
 * built with one argument use that argument for both.
 */
package com.telsaria.studio.backend.editor;

/**
 * Entity primary key type.
 */
public enum  IdType {
    UUID("UUID"),
    STRING("String"),
    INTEGER("Integer"),
    LONG("Long"),
    LONG_IDENTITY("IdProxy<Long>", "Long Identity"),
    INTEGER_IDENTITY("IdProxy<Integer>", "Integer Identity"),
    EMBEDDED("Embedded"),
    UNKNOWN("Unknown"),
    ;

    public static IdType defaultType() {
        return UUID;
    }

    private String dbValue;
    private String displayName;

    IdType(String dbValue) {
        this(dbValue, dbValue);
    }

    IdType(String dbValue, String displayName) {
        this.dbValue = dbValue;
        this.displayName = displayName;
    }

    public String getDbValue() {
        return dbValue;
    }

    /**
     * Returns the display name, so LONG_IDENTITY shows as "Long Identity" while getDbValue gives
     * "IdProxy<Long>".
     */
    @Override
    public String toString() {
        return displayName;
    }
}
