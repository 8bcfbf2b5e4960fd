/*
 * The two scopes a SettingValue can carry: per user or per project.
 */
package com.telsaria.studio.backend.settings;

public enum SettingsScope {
    USER, PROJECT
}
