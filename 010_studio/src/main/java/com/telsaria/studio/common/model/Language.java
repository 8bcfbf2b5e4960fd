/*
 * Lists the supported source languages, each with a display name and a file extension that
 * includes the leading dot.
 */
package com.telsaria.studio.common.model;

public enum Language {

    GROOVY("Groovy", ".groovy"),
    JAVA("Java", ".java");

    private String ext;
    private String name;

    Language(String name, String ext) {
        this.ext = ext;
        this.name = name;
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

    public static Language fromExt(String ext) {
        // Matches the extension exactly, so ".groovy" gives GROOVY, while "groovy", ".GROOVY" or
        // null give null.
        for (Language l : values())
            if (l.ext.equals(ext))
                return l;
        return null;
    }

}
