/*
 * A constraint that adds two optional integer limits, integer and fraction, to the base Constraint
 * data. copyFrom, appendParams, equals and hashCode each call the superclass first and then handle
 * the two fields, so base and subclass data stay in step.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class NumericAttribute extends Constraint {

    private Integer integer;
    /**
     * Both limits are null until set; null means absent and is skipped by appendParams.
     */
    private Integer fraction;

    public NumericAttribute(String name) {
        super(name);
    }

    public NumericAttribute(String name, boolean enabled) {
        super(name, enabled);
    }

    public Integer getInteger() {
        return integer;
    }

    public void setInteger(Integer integer) {
        this.integer = integer;
    }

    public Integer getFraction() {
        return fraction;
    }

    public void setFraction(Integer fraction) {
        this.fraction = fraction;
    }

    @Override
    public void copyFrom(Constraint other) {
        super.copyFrom(other);
        // When other is another Constraint subtype, only the base fields are copied, and integer
        // and fraction keep their values.
        if (other instanceof NumericAttribute) {
            this.integer = ((NumericAttribute) other).integer;
            this.fraction = ((NumericAttribute) other).fraction;
        }
    }

    @Override
    protected void appendParams(StringBuilder builder) {
        super.appendParams(builder);
        // Each part is appended only if non-null; integer 10 and fraction 2 add ", integer = 10,
        // fraction = 2".
        if (integer != null) {
            builder.append(", integer = ");
            builder.append(integer);
        }
        if (fraction != null) {
            builder.append(", fraction = ");
            builder.append(fraction);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // NumericAttribute.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        NumericAttribute that = (NumericAttribute) o;
        return Objects.equals(integer, that.integer) &&
                Objects.equals(fraction, that.fraction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), integer, fraction);
    }
}
