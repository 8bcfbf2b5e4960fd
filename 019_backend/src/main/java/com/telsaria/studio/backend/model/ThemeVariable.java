/*
 * Theme variable with a name, a current value, an optional base value and a comment. The three
 * state predicates compare value against baseValue. Equality and hashing use the name only, so
 * variables with the same name collapse in sets and maps.
 */
package com.telsaria.studio.backend.model;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ThemeVariable {
    public static final String NAME = "name";
    public static final String VALUE = "value";
    public static final String COMMENT = "comment";

    private String name;
    private String value;
    private String baseValue;
    private String comment;

    public ThemeVariable() {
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

    public @NotNull String getComment() {
        return comment;
    }

    public void setComment(@NotNull String comment) {
        this.comment = comment;
    }

    /**
     * isBaseValue, isOverridden and isProjectVariable split every case so that exactly one of them
     * is true. With baseValue "12px", a value of "12px" is base and "14px" is overridden. With
     * baseValue null, empty or whitespace, the variable is a project variable whatever its value.
     */
    public boolean isBaseValue() {
        return StringUtils.isNotBlank(baseValue) && baseValue.equals(value);
    }

    public boolean isOverridden() {
        return StringUtils.isNotBlank(baseValue) && !baseValue.equals(value);
    }

    public boolean isProjectVariable() {
        return StringUtils.isBlank(baseValue);
    }

    /**
     * Field-by-field copy. The String fields are immutable, so the copy can be changed without
     * affecting the source.
     */
    public ThemeVariable copy() {
        ThemeVariable variableCopy = new ThemeVariable();
        variableCopy.setName(name);
        variableCopy.setValue(value);
        variableCopy.setBaseValue(baseValue);
        variableCopy.setComment(comment);
        return variableCopy;
    }

    /**
     * Compares names only, so two variables with the same name but different values are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ThemeVariable that = (ThemeVariable) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
