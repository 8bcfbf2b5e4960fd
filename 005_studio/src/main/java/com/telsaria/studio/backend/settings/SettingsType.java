package com.telsaria.studio.backend.settings;

/**
 * Where a studio setting is kept: USER values go to the user's registered-projects file,
 * PROJECT values to the project's studio-settings.xml.
 */
public enum SettingsType {
    USER,
    PROJECT
}
