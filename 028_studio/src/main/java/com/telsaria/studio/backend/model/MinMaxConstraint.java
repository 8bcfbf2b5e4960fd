/*
 * Holds one optional Long bound on top of the base Constraint, and extends each of the base's
 * copy, parameter-rendering, property-id and equality methods to cover that value.
 */
package com.telsaria.studio.backend.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MinMaxConstraint extends Constraint {

    private Long value;

    public MinMaxConstraint(String anno) {
        super(anno);
    }

    public MinMaxConstraint(String anno, boolean selfValidate) {
        super(anno, selfValidate);
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    @Override
    public void copyFrom(Constraint dto) {
        super.copyFrom(dto);
        // The value is copied only from another MinMaxConstraint; copying from any other
        // Constraint keeps this object's current value.
        if (dto instanceof MinMaxConstraint) {
            this.value = ((MinMaxConstraint) dto).value;
        }
    }

    @Override
    protected void appendParams(StringBuilder sb) {
        super.appendParams(sb);

        // A null value adds nothing, so the rendered parameters leave the bound out entirely.
        if (value != null) {
            sb.append(", value = ").append(value);
        }
    }

    @Override
    public List<String> getPropertyIds() {
        // Copies the base list into a new one so that adding "value" leaves the base's returned
        // list untouched.
        List<String> propertyIds = new ArrayList<>(super.getPropertyIds());
        propertyIds.add("value");

        return propertyIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, a subclass instance never equals a plain MinMaxConstraint,
        // even with the same value.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        MinMaxConstraint that = (MinMaxConstraint) o;
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), value);
    }
}
