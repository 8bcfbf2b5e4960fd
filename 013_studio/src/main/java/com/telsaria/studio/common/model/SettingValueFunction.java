/*
 * Maps a setting value to its plain string for Guava list transforms; a null entry maps to null.
 * The project passed to the constructor is only stored.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Function;
import com.telsaria.studio.backend.settings.SettingValue;

import javax.annotation.Nullable;

class SettingValueFunction implements Function<SettingValue, String> {
    final Project project;

    SettingValueFunction(Project project) {
        this.project = project;
    }

    @Nullable
    public String apply(@Nullable SettingValue settingValue) {
        if (settingValue == null) {
            return null;
        }
        return settingValue.getValue();
    }

}
