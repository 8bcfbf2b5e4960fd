package com.telsaria.studio.backend.settings;

import java.util.Objects;

/**
 * One value of a studio setting with the place it is kept. Equality uses value and type, so a
 * value can be removed from the settings multimap by an equal instance.
 */
public class SettingsValue {

    private final String value;

    private final SettingsType type;

    public SettingsValue(String value, SettingsType type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public SettingsType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SettingsValue that = (SettingsValue) o;
        return Objects.equals(value, that.value) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, type);
    }
}
