/*
 * Holds an owner and a private sorted copy of localized settings, plus a dirty flag that starts
 * true until markClean clears it.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.common.model.LocalizedValue;

import java.util.TreeMap;

class SettingsSnapshot {

    final SettingsOwner owner;

    private TreeMap<String, LocalizedValue> settings = new TreeMap<>();

    private boolean dirty = true;

    SettingsSnapshot(SettingsOwner owner, TreeMap<String, LocalizedValue> settings) {
        this.owner = owner;
        this.settings = new TreeMap<>(settings);
    }

    final TreeMap<String, LocalizedValue> getSettings() {
        // Each call returns a new copy, so callers cannot change the held map.
        return new TreeMap<>(settings);
    }

    final void markClean() {
        this.dirty = false;
    }

    final boolean isDirty() {
        return dirty;
    }
}
