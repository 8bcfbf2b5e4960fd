/*
 * Three ways to open something, each carrying a string equal to its constant name.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nullable;

public enum OpenMode {
    NEW_TAB("NEW_TAB"), THIS_TAB("THIS_TAB"), DIALOG("DIALOG");

    private String value;

    OpenMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Nullable
    public static OpenMode fromValue(String value) {
        for (OpenMode openMode : OpenMode.values()) {
            if (openMode.getValue().equals(value))
                return openMode;
        }
        return null;
    }
}
