/*
 * Identifier kinds, each with a SQL name and a display name. The one-argument constructor uses the
 * same text for both, so only IDENTITY differs ("IdProxy" versus "Identity"), and toString returns
 * the display name.
 */
package com.telsaria.studio.backend.entity;

public enum IdType {

    UUID("UUID"),
    STRING("String"),
    INTEGER("Integer"),
    LONG("Long"),
    IDENTITY("IdProxy", "Identity"),
    EMBEDDED("Embedded");

    private String sqlName;
    private String displayName;

    private IdType(String name) {
        this(name, name);
    }

    private IdType(String sqlName, String displayName) {
        this.sqlName = sqlName;
        this.displayName = displayName;
    }

    public static IdType defaultType() {
        return UUID;
    }

    public String getSqlName() {
        return sqlName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
