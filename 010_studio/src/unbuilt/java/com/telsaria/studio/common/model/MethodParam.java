/*
 * Names and types one method parameter and carries a saveType flag that copyFrom copies along.
 * Equality and the hash use the name only, so two parameters with the same name but a different
 * type or flag are equal. This also decides ServiceMethod equality.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class MethodParam implements NamedTyped {

    public static final String NAME_KEY = "name";
    public static final String TYPE_KEY = "type";

    private String name;
    private String type;

    /**
     * Copied and exposed, but not part of equality.
     */
    private boolean saveType;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSaveType() {
        return saveType;
    }

    public void setSaveType(boolean saveType) {
        this.saveType = saveType;
    }

    public MethodParam copyFrom(MethodParam other) {
        this.name = other.getName();
        this.type = other.getType();
        this.saveType = other.isSaveType();
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MethodParam that = (MethodParam) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
