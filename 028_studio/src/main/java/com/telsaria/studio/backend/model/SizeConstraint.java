/*
 * A Constraint with optional integer min and max bounds. Each overridden hook (copying, parameter
 * text, property ids, equality and hashing) first delegates to the base class and then adds the
 * two bounds.
 */
package com.telsaria.studio.backend.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SizeConstraint extends Constraint {
    private Integer min;
    private Integer max;

    public SizeConstraint(String message) {
        super(message);
    }

    public SizeConstraint(String message, boolean useDefaultMessage) {
        super(message, useDefaultMessage);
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
        // Copying from a different Constraint subclass copies only the base fields and keeps this
        // object's current bounds.
        if (constraint instanceof SizeConstraint) {
            this.min = ((SizeConstraint) constraint).min;
            this.max = ((SizeConstraint) constraint).max;
        }
    }

    @Override
    protected void appendParams(StringBuilder sb) {
        super.appendParams(sb);
        // A null bound is left out entirely, so with min 1 and max null only ", min = 1" follows
        // the base parameters.
        if (min != null) {
            sb.append(", min = ").append(min);
        }
        if (max != null) {
            sb.append(", max = ").append(max);
        }
    }

    @Override
    public List<String> getPropertyIds() {
        // Adds to a fresh copy rather than to the list the base returns, with the ids in the order
        // base ids, then min, then max.
        List<String> ids = new ArrayList<>(super.getPropertyIds());
        ids.add("min");
        ids.add("max");
        return ids;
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
