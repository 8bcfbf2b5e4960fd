/*
 * Tags each SettingEntry; only PROJECT entries are written to the project's settings file by
 * StudioSettingsStore.
 */
package com.telsaria.studio.backend.m;

public enum SettingScope {
    USER,
    PROJECT
}
