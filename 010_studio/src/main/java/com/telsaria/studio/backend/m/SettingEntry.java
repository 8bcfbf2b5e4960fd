/*
 * Pairs a setting's text value with the scope it belongs to. The value can be changed later, while
 * the scope is fixed at construction.
 */
package com.telsaria.studio.backend.m;

import java.util.Objects;

public class SettingEntry {
    private String value;
    private final SettingScope scope;

    public SettingEntry(String value, SettingScope scope) {
        this.scope = scope;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public SettingScope getScope() {
        return scope;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Two entries are equal only when both value and scope match. Hash uses the same pair, so
     * calling setValue on an entry held in a hash-based collection changes its hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SettingEntry that = (SettingEntry) o;
        return Objects.equals(value, that.value) &&
                scope == that.scope;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, scope);
    }
}
