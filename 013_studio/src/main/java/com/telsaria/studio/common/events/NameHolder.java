package com.telsaria.studio.common.events;

/**
 * Holds a {@code name} value.
 */
public class NameHolder {

    /**
     * Set once in the constructor; no setter, and it may be null.
     */
    private String name;

    public NameHolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
