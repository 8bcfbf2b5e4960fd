/*
 * Lists the ways a view can be opened, each with a string value equal to its constant name;
 * fromValue maps such a string back to its constant.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nullable;

public enum OpenMode {

    NEW_TAB("NEW_TAB"),
    THIS_TAB("THIS_TAB"),
    DIALOG("DIALOG");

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
        for (OpenMode type : OpenMode.values()) {
            // Case-sensitive; an unknown string or null returns null.
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
