/*
 * A Constraint with optional integer minimum and maximum bounds. Copying, parameter printing,
 * equality and hashing each extend the base Constraint behaviour with these two bounds.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class RangeConstraint extends Constraint {

    private Integer min;
    private Integer max;

    public RangeConstraint(String id) {
        super(id);
    }

    public RangeConstraint(String id, boolean enabled) {
        super(id, enabled);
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
    public void copyFrom(Constraint contraint) {
        super.copyFrom(contraint);
        // When the source is a different Constraint type, only the base fields are copied, and
        // this object's min and max keep their values.
        if (contraint instanceof RangeConstraint) {
            this.min = ((RangeConstraint) contraint).min;
            this.max = ((RangeConstraint) contraint).max;
        }
    }

    @Override
    protected void appendParams(StringBuilder sb) {
        super.appendParams(sb);
        // Only bounds that are set get appended. For example, min 1 with no max adds ", min = 1"
        // after the base parameters.
        if (min != null) {
            sb.append(", min = ").append(min);
        }
        if (max != null) {
            sb.append(", max = ").append(max);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base fields are checked first, then both bounds with null-aware comparison. hashCode
        // folds in super.hashCode so equal objects still hash alike.
        if (!super.equals(o)) return false;
        RangeConstraint that = (RangeConstraint) o;
        return Objects.equals(min, that.min) &&
                Objects.equals(max, that.max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), min, max);
    }
}
