/*
 * Lists the supported source languages, pairing a display name with a file extension that includes
 * the leading dot.
 */
package com.telsaria.studio.common.model;

public enum SourceLanguage {
    GROOVY("Groovy", ".groovy"),
    JAVA("Java", ".java");

    private String extension;
    private String displayName;

    SourceLanguage(String displayName, String extension) {
        this.extension = extension;
        this.displayName = displayName;
    }

    public String getExt() {
        return extension;
    }

    public String getName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * The extension must include the dot and match exactly: ".groovy" gives GROOVY, while
     * "groovy", ".Groovy" or null give null.
     */
    public static SourceLanguage fromExtension(String ext) {
        for (SourceLanguage value : values()) {
            if (value.extension.equals(ext)) {
                return value;
            }
        }
        return null;
    }
}
