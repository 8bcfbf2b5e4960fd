/*
 * Pairs a raw property value read from a build script with its ConfigValueType, so the value can
 * be written back wrapped in that type's quotes.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.telsaria.studio.ui.pm.migrators.Migrator_6_0.ConfigValueType;

/**
 * Internal DTO for properties inside {@code cuba {...}} block
 */
class ConfigValue {
    private String value;

    private ConfigValueType type;

    public ConfigValue(String value, ConfigValueType type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public ConfigValueType getType() {
        return type;
    }
}
