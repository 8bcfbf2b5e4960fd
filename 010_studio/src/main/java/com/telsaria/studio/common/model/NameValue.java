/*
 * Mutable pair of a name string and a value string, with no checks on either; the no-arg
 * constructor leaves both null.
 */
package com.telsaria.studio.common.model;

public class NameValue {

    public static final String NAME_KEY = "name";
    public static final String VALUE_KEY = "value";

    private String name;
    private String value;

    public NameValue() {
    }

    public NameValue(String name, String value) {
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
