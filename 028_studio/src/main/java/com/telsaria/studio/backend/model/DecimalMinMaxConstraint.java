/*
 * Holds a single string value on top of the Constraint base state and adds it to the base's copy,
 * parameter text, property-id list and equality logic. Each override calls super first and then
 * adds the value.
 */
package com.telsaria.studio.backend.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DecimalMinMaxConstraint extends Constraint {

    private String value;

    public DecimalMinMaxConstraint(String originalQualifiedName) {
        super(originalQualifiedName);
    }

    public DecimalMinMaxConstraint(String name, boolean fqn) {
        super(name, fqn);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The value is taken only when the source is also a DecimalMinMaxConstraint; for any other
     * Constraint the base state is copied and this value stays unchanged.
     */
    @Override
    public void copyFrom(Constraint constraint) {
        super.copyFrom(constraint);
        if (constraint instanceof DecimalMinMaxConstraint) {
            this.value = ((DecimalMinMaxConstraint) constraint).value;
        }
    }

    @Override
    protected void appendParams(StringBuilder builder) {
        // A null value adds nothing, so no empty quotes appear; value "0.5" appends , value =
        // "0.5" after the base parameters.
        super.appendParams(builder);

        if (value != null) {
            builder.append(", value = ");
            builder.append("\"").append(value).append("\"");
        }
    }

    @Override
    public List<String> getPropertyIds() {
        // A new list is built from the base ids before "value" is added, so the base's list is not
        // modified.
        List<String> propertyIds = new ArrayList<>(super.getPropertyIds());

        propertyIds.add("value");

        return propertyIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DecimalMinMaxConstraint that = (DecimalMinMaxConstraint) o;
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), value);
    }
}
