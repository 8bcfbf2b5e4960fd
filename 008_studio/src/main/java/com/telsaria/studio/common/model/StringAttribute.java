/*
 * A constraint with one optional string value. copyFrom, appendParams, equals and hashCode handle
 * that value after the superclass call.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class StringAttribute extends Constraint {

    private String value;

    public StringAttribute(String name) {
        super(name);
    }

    public StringAttribute(String name, boolean enabled) {
        super(name, enabled);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void copyFrom(Constraint other) {
        super.copyFrom(other);
        // Copies value only from another StringAttribute; other subtypes leave it unchanged.
        if (other instanceof StringAttribute) {
            this.value = ((StringAttribute) other).value;
        }
    }

    @Override
    protected void appendParams(StringBuilder builder) {
        super.appendParams(builder);
        // Appended in double quotes, so value abc gives `, value = "abc"`; a null value adds
        // nothing.
        if (value != null) {
            builder.append(", value = \"");
            builder.append(value);
            builder.append("\"");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance never compares equal to this one.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        StringAttribute that = (StringAttribute) o;
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), value);
    }
}
