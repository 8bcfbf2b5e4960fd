package com.telsaria.studio.common.model;

import java.util.Objects;

/**
 * Size (or Length) bounds. A null bound is unset and is left out of the parameters.
 */
public class SizeConstraint extends Constraint {

    private String min;

    private String max;

    public SizeConstraint(String name) {
        super(name);
    }

    public SizeConstraint(String name, boolean enabled) {
        super(name, enabled);
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    @Override
    public void copyFrom(Constraint other) {
        super.copyFrom(other);
        // When other is a different constraint type, only the base fields are copied.
        if (other instanceof SizeConstraint) {
            this.min = ((SizeConstraint) other).min;
            this.max = ((SizeConstraint) other).max;
        }
    }

    @Override
    protected void appendParams(StringBuilder sb) {
        super.appendParams(sb);
        // With min 1 and max 10 this appends ", min = 1, max = 10".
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
        if (!super.equals(o)) return false;
        SizeConstraint that = (SizeConstraint) o;
        return Objects.equals(min, that.min) &&
                Objects.equals(max, that.max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), min, max);
    }
}
