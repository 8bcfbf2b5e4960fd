/*
 * Models one property as a name, a value, a comment and a separate base value; identity is the
 * name alone.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class PropertyEntry {

    public static final String NAME_KEY = "name";
    public static final String VALUE_KEY = "value";
    public static final String COMMENT_KEY = "comment";

    private String name;
    private String value;
    private String baseValue;
    private String comment;

    public PropertyEntry() {
        // Name, value and comment start as empty strings, but baseValue stays null.
        this("", "", "");
    }

    public PropertyEntry(String name, String value, String comment) {
        this.name = name;
        this.value = value;
        this.comment = comment;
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

    public String getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(String baseValue) {
        this.baseValue = baseValue;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Builds the copy from the no-arg constructor and then overwrites all four fields, baseValue
     * included.
     */
    public PropertyEntry copy() {
        PropertyEntry entry = new PropertyEntry();
        entry.setName(name);
        entry.setValue(value);
        entry.setBaseValue(baseValue);
        entry.setComment(comment);
        return entry;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PropertyEntry that = (PropertyEntry) o;
        // Only the name is compared, so entries with the same name but different values are equal,
        // and a HashSet keeps just one of them.
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // Hashes the name only, which matches equals.
        return Objects.hash(name);
    }
}
