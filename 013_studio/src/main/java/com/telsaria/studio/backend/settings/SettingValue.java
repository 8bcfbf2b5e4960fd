/*
 * Pairs a setting's string value with its scope; the scope is fixed at construction while the
 * value can be replaced.
 */
package com.telsaria.studio.backend.settings;

import java.util.Objects;

public class SettingValue {

    private String value;

    private final SettingsScope scope;

    public SettingValue(String value, SettingsScope scope) {
        this.scope = scope;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public SettingsScope getScope() {
        return scope;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Needs exactly the same class, an equal value (both may be null) and the same scope.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SettingValue that = (SettingValue) o;
        return Objects.equals(value, that.value) &&
                scope == that.scope;
    }

    /**
     * Hashes the mutable value, so calling setValue on an object held in a hash-based collection
     * breaks lookups of it there.
     */
    @Override
    public int hashCode() {

        return Objects.hash(value, scope);
    }
}
