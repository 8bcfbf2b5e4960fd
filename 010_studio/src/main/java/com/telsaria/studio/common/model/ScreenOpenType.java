/*
 * Lists the ways a screen can be opened, each carrying a string value equal to its constant name;
 * toString prints it and fromId maps a string back to the constant.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nullable;

public enum ScreenOpenType {

    NEW_TAB("NEW_TAB"),
    THIS_TAB("THIS_TAB"),
    DIALOG("DIALOG");

    private String value;

    ScreenOpenType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Compares with equals on the stored value, so only an exact, case-sensitive match returns a
     * constant; anything else, null included, returns null.
     */
    @Nullable
    public static ScreenOpenType fromId(String id) {
        for (ScreenOpenType screenOpenType : ScreenOpenType.values()) {
            if (screenOpenType.getValue().equals(id))
                return screenOpenType;
        }
        return null;
    }
}
