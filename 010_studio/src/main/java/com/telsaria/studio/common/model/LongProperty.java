/*
 * Adds an optional Long value to a Constraint and includes it in copying, parameter text and
 * equality.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class LongProperty extends Constraint {

    private Long value;

    public LongProperty(String property) {
        super(property);
    }

    public LongProperty(String property, boolean uncommentOnUpdate) {
        super(property, uncommentOnUpdate);
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    @Override
    public void copyFrom(Constraint constraint) {
        super.copyFrom(constraint);
        // When the source is another Constraint subclass, only the base state is copied and this
        // object keeps its own value.
        if (constraint instanceof LongProperty) {
            this.value = ((LongProperty) constraint).value;
        }
    }

    @Override
    protected void appendParams(StringBuilder sb) {
        super.appendParams(sb);
        // A null value adds no text. A value of 42 appends ", value = 42" after the base
        // parameters.
        if (value != null) {
            sb.append(", value = ").append(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, then base equality, then equal values, with null matching
        // null.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        LongProperty that = (LongProperty) o;
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), value);
    }
}
