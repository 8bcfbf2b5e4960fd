/*
 * Mutable name and value pair held in ScreenMenuItem's param list. Without an equals override,
 * ScreenMenuItem compares these lists by object identity.
 */
package com.telsaria.studio.common.model;

public class Param {
    public static final String NAME = "name";
    public static final String VALUE = "value";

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
