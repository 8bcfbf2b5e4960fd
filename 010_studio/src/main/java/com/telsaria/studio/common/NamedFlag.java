/*
 * Immutable pairing of a name with an on or off state, both fixed at construction and only read
 * afterwards.
 */
package com.telsaria.studio.common;

public class NamedFlag {
    private final String name;
    private final boolean enabled;

    public NamedFlag(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
