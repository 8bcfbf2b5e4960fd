/*
 * Size constraint whose optional min and max bounds extend the base Constraint. copyFrom,
 * parameter rendering, equals and hashCode each defer to the base class first and then handle the
 * two bounds.
 */
package com.telsaria.studio.backend.model;

import java.util.Objects;

public class SizeConstraint extends Constraint {
    private Integer min;
    private Integer max;

    public SizeConstraint(String message) {
        super(message);
    }

    public SizeConstraint(String type, boolean groovyAnnotation) {
        super(type, groovyAnnotation);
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
    public void copyFrom(Constraint source) {
        super.copyFrom(source);
        if (source instanceof SizeConstraint) {
            min = ((SizeConstraint) source).min;
            max = ((SizeConstraint) source).max;
        }
    }

    @Override
    protected void appendParams(StringBuilder buf) {
        super.appendParams(buf);

        if (min != null) {
            buf.append(", min = ");
            buf.append(min);
        }
        if (max != null) {
            buf.append(", max = ");
            buf.append(max);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        if (!super.equals(other)) {
            return false;
        }

        SizeConstraint sizeConstraint = (SizeConstraint) other;

        return Objects.equals(min, sizeConstraint.min) &&
                Objects.equals(max, sizeConstraint.max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), min, max);
    }
}
