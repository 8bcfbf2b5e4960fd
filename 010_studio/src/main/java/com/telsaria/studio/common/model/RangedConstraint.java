/*
 * Extends Constraint with optional integer min and max bounds, which are copied, written into the
 * parameter text and included in equality.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class RangedConstraint extends Constraint {

    private Integer min;

    private Integer max;

    public RangedConstraint(String name) {
        super(name);
    }

    public RangedConstraint(String name, boolean required) {
        super(name, required);
    }

    public Integer getMin() {
        return min;
    }

    public void setMin(Integer min) {
        this.min = min;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    @Override
    public void copyFrom(Constraint constraint) {
        super.copyFrom(constraint);
        // Bounds are taken only from another RangedConstraint; copying from a plain Constraint
        // keeps this object's current min and max.
        if (constraint instanceof RangedConstraint) {
            this.min = ((RangedConstraint) constraint).min;
            this.max = ((RangedConstraint) constraint).max;
        }
    }

    @Override
    protected void appendParams(StringBuilder res) {
        // Bounds are appended after the base parameters, and only when set. Min 1 and max 10 add
        // ", min = 1, max = 10", while a lone max of 10 adds ", max = 10".
        super.appendParams(res);
        if (min != null) {
            res.append(", ");
            res.append("min = ");
            res.append(min);
        }
        if (max != null) {
            res.append(", ");
            res.append("max = ");
            res.append(max);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly and the base equality must hold before the bounds are
        // compared.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RangedConstraint that = (RangedConstraint) o;
        return Objects.equals(min, that.min) &&
                Objects.equals(max, that.max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), min, max);
    }
}
