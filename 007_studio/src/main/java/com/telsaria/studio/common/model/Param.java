/*
 * Mutable name/value pair used for a menu screen item's parameters. NAME_ATTR and VALUE_ATTR hold
 * the attribute names matching the two fields.
 */
package com.telsaria.studio.common.model;

/**
 * equals is not overridden, so lists of Params compare by instance.
 */
public class Param {
    public static final String NAME_ATTR = "name";
    public static final String VALUE_ATTR = "value";

    private String name;
    private String value;

    public Param() {
    }

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
