/*
 * Source kinds offered in the config dialog and written into the config template.
 */
package com.telsaria.studio.intellij.action.creation.config;

public enum ConfigSourceType {
    DATABASE, APP, SYSTEM
}
