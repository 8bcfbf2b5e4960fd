/*
 * Guava function that maps a setting entry to its value through getElementName, so it can be
 * handed to Guava transforms; a null entry maps to null.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Function;
import com.telsaria.studio.backend.m.SettingEntry;

import javax.annotation.Nullable;

class ElementNameFunction implements Function<SettingEntry, String> {
    final Project project;

    ElementNameFunction(Project project) {
        this.project = project;
    }

    @Nullable
    public String getElementName(@Nullable SettingEntry entry) {
        return entry == null ? null : entry.getValue();
    }

    @Nullable
    @Override
    public String apply(@Nullable SettingEntry input) {
        return getElementName(input);
    }
}
