/*
 * Source languages with display name and file extension; fromExt needs the leading dot, so
 * ".groovy" gives GROOVY and "groovy" gives null.
 */
package com.telsaria.studio.common.model;

public enum  SourceType {
    GROOVY("Groovy", ".groovy"),
    JAVA("Java", ".java");

    private String ext;
    private String name;

    SourceType(String name, String ext) {
        this.ext = ext;
        this.name = name;
    }

    public String getExt() {
        return ext;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the display name, e.g. "Java", not Enum.name()'s "JAVA".
     */
    @Override
    public String toString() {
        return name;
    }

    public static SourceType fromExt(String ext) {
        for (SourceType st : values()) {
            if (st.ext.equals(ext)) return st;
        }
        return null;
    }
}
