/*
 * Lists two source languages, each with a display name and a dotted file extension such as
 * ".java".
 */
package com.telsaria.studio.common.model;

public enum Language {
    GROOVY("Groovy", ".groovy"),
    JAVA("Java", ".java");

    private String extension;
    private String displayName;

    Language(String displayName, String extension) {
        this.extension = extension;
        this.displayName = displayName;
    }

    public String getExt() {
        return extension;
    }

    public String getName() {
        return displayName;
    }

    /**
     * Shows the display name, such as "Groovy", not the constant name.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
