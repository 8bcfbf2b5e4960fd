/*
 * Lists device kinds, each carrying a string value equal to its constant name, which toString also
 * returns.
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

    /**
     * Matches exactly and case-sensitively, so "phone" or null yields null.
     */
    @Nullable
    public static DeviceType fromValue(String value) {
        for (DeviceType deviceType : values()) {
            if (deviceType.getValue().equals(value))
                return deviceType;
        }
        return null;
    }
}
