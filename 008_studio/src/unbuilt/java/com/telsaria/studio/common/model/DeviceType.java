/*
 * Lists the device kinds a screen can target, each with a string value equal to its constant name;
 * fromValue maps such a string back to its constant.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nullable;

public enum DeviceType {

    PHONE("PHONE"),
    DESKTOP("DESKTOP"),
    TABLET("TABLET");

    private String value;

    DeviceType(String value) {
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
    public static DeviceType fromValue(String value) {
        for (DeviceType type : DeviceType.values()) {
            // Case-sensitive, so "phone" or null gives null.
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
