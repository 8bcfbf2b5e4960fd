/*
 * Holds one locale row of the editor: a language name, a locale code and a map of data format
 * strings keyed by format name, with the language used as its list label.
 */
package com.telsaria.studio.intellij.ui.pm;

import java.util.HashMap;
import java.util.Map;

class LocaleItem {
    private String language;
    private String code;
    private Map<String, String> dataFormats;
    final LocalesEditor editor;

    LocaleItem(LocalesEditor editor) {
        this.editor = editor;
        dataFormats = new HashMap<>();
    }

    String getLanguage() {
        return language;
    }

    void setLanguage(String language) {
        this.language = language;
    }

    String getCode() {
        return code;
    }

    void setCode(String code) {
        this.code = code;
    }

    Map<String, String> getDataFormats() {
        return dataFormats;
    }

    @Override
    public String toString() {
        // A freshly added item has no language yet, so it shows as a single space instead of null.
        return language != null ? language : " ";
    }
}
