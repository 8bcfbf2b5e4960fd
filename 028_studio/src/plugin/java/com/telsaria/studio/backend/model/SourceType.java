/*
 * Names the two supported source languages with their display names and file extensions. from maps
 * an IntelliJ Language by its id and fromExt matches by extension, and both return null when
 * nothing matches.
 */
package com.telsaria.studio.backend.model;

import com.intellij.lang.Language;

public enum SourceType {
    GROOVY("Groovy", ".groovy"),
    JAVA("Java", ".java");

    private String ext;
    private String name;

    SourceType(String name, String ext) {
        this.ext = ext;
        this.name = name;
    }

    public static SourceType from(Language language) {
        if (language.getID().equals("JAVA")) {
            return SourceType.JAVA;
        }
        if (language.getID().equals("Groovy")) {
            return SourceType.GROOVY;
        }
        return null;
    }

    public String getExt() {
        return ext;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static SourceType fromExt(String ext) {
        for (SourceType t : values()) {
            // The comparison includes the leading dot and is case sensitive, so ".java" matches
            // but "java" or ".JAVA" gives null.
            if (t.ext.equals(ext)) {
                return t;
            }
        }
        return null;
    }
}
