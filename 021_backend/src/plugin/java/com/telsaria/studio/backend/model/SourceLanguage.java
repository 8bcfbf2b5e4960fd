/*
 * Lists the source languages the model knows, each carrying a display name, a file extension and
 * an IntelliJ language ID, with lookups from a Language or from an extension.
 */
package com.telsaria.studio.backend.model;

import com.intellij.lang.Language;

import one.util.streamex.StreamEx;

public enum SourceLanguage {
    GROOVY("Groovy", "groovy", "Groovy"),
    /**
     * The third value must match the platform's language ID exactly, case included, because from
     * compares IDs with equals.
     */
    JAVA("Java", "java", "JAVA"),
    KOTLIN("Kotlin", "kt", "kotlin");

    private String ext;
    private String name;
    private String languageName;

    SourceLanguage(String name, String ext, String languageName) {
        this.ext = ext;
        this.name = name;
        this.languageName = languageName;
    }

    /**
     * Returns the first constant whose languageName equals language.getID(), or null when none
     * matches.
     */
    public static SourceLanguage from(Language language) {
        return StreamEx.of(values())
                .findFirst(it -> language.getID().equals(it.languageName))
                .orElse(null);
    }

    public String getExt() {
        return ext;
    }

    public String getName() {
        return name;
    }

    public String getLanguageName() {
        return languageName;
    }

    public Language getLanguage() {
        return Language.findLanguageByID(languageName);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Case-sensitive and without a dot: "kt" gives KOTLIN, while "KT" or ".kt" gives null.
     */
    public static SourceLanguage fromExt(String ext) {
        for (SourceLanguage sourceLanguage : SourceLanguage.values()) {
            if (sourceLanguage.ext.equals(ext)) {
                return sourceLanguage;
            }
        }

        return null;
    }
}
