/*
 * Describes one method parameter by name and type, plus a saveType flag, and supports copying
 * field by field from another instance.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class MethodParam implements RestParam {

    public static final String NAME = "name";

    public static final String TYPE = "type";

    private String name;

    private String type;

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

    /**
     * Overwrites all three fields from source and returns this, so new MethodParam().copyFrom(p)
     * makes a copy in one expression.
     */
    public MethodParam copyFrom(MethodParam source) {
        this.name = source.getName();
        this.type = source.getType();
        this.saveType = source.isSaveType();
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check makes instances of different subclasses unequal, even when their
        // names match.
        if (o == null || getClass() != o.getClass()) return false;
        MethodParam that = (MethodParam) o;
        // Only name takes part in equality. Params with the same name but a different type or
        // saveType are equal, and lists of params compare by their names in order.
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
