/*
 * Holds one name string, fixed at construction, with no setter.
 */
package com.telsaria.studio.common.events;

public class NameBox {

    private final String name;

    public NameBox(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
