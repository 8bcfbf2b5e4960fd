/*
 * Mutable holder for one theme variable: name, value, comment and an optional base value. The base
 * value sorts the variable into exactly one of three kinds: it belongs to the project, it keeps
 * its base value, or it overrides that value. Identity is by name alone.
 */
package com.telsaria.studio.backend.model;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ThemeVariable {

    /**
     * Field key names for the name, value and comment.
     */
    public static final String NAME = "name";
    public static final String VALUE = "value";
    public static final String COMMENT = "comment";

    private String name;
    private String value;
    /**
     * Never set by either constructor, so it starts as null until setBaseValue is called.
     */
    private String baseValue;
    private String comment;

    public ThemeVariable() {
        // Starts with empty name, value and comment; with the base value still null,
        // isProjectVariable returns true.
        this("", "", "");
    }

    public ThemeVariable(String name, String value, @NotNull String comment) {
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

    @NotNull
    public String getComment() {
        return comment;
    }

    public void setComment(@NotNull String comment) {
        this.comment = comment;
    }

    public boolean isBaseValue() {
        // With base value "#fff", a value of "#fff" gives isBaseValue, while "#000" gives
        // isOverridden; a blank or null base value makes isProjectVariable true and the other two
        // false, so exactly one of the three holds.
        return StringUtils.isNotBlank(baseValue) && baseValue.equals(value);
    }

    public boolean isOverridden() {
        return StringUtils.isNotBlank(baseValue) && !baseValue.equals(value);
    }

    public boolean isProjectVariable() {
        return StringUtils.isBlank(baseValue);
    }

    /**
     * Carries all four fields, including the base value, so the copy is classified the same way
     * and is equal to the original.
     */
    public ThemeVariable copy() {
        ThemeVariable copy = new ThemeVariable();
        copy.setName(name);
        copy.setValue(value);
        copy.setBaseValue(baseValue);
        copy.setComment(comment);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ThemeVariable that = (ThemeVariable) o;
        // Only the name is compared: two variables with the same name but different values are
        // equal, and a HashSet keeps just one of them.
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
