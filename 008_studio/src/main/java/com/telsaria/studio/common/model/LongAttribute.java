/*
 * Adds an optional Long value to the Constraint base, and includes it with the base fields in
 * copying, parameter text and equality.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class LongAttribute extends Constraint {
    private Long value;

    public LongAttribute(String name) {
        super(name);
    }

    public LongAttribute(String name, boolean enabled) {
        super(name, enabled);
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
        // Copying from a Constraint of another type leaves this value unchanged.
        if (constraint instanceof LongAttribute)
            value = ((LongAttribute) constraint).value;
    }

    @Override
    protected void appendParams(StringBuilder builder) {
        super.appendParams(builder);
        // A null value adds nothing; a value of 5 adds ", value = 5".
        if (value != null) {
            builder.append(", value = ");
            builder.append(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a LongAttribute never equals a subclass instance or
        // another Constraint type.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LongAttribute that = (LongAttribute) o;

        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), value);
    }
}
