/*
 * Holds a digits constraint whose integer and fraction limits are kept as strings, on top of the
 * base Constraint's name and enabled state. copyFrom, appendParams, equals and hashCode each run
 * the base logic first and then add these two fields, so both take part in copying, parameter text
 * and equality.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class DigitsConstraint extends Constraint {

    private String integer;

    private String fraction;

    public DigitsConstraint(String name) {
        super(name);
    }

    public DigitsConstraint(String name, boolean enabled) {
        super(name, enabled);
    }

    public String getInteger() {
        return integer;
    }

    public void setInteger(String integer) {
        this.integer = integer;
    }

    public String getFraction() {
        return fraction;
    }

    public void setFraction(String fraction) {
        this.fraction = fraction;
    }

    @Override
    public void copyFrom(Constraint other) {
        super.copyFrom(other);
        // When other is a different constraint kind, only the base fields are copied, and this
        // object's integer and fraction keep their values.
        if (other instanceof DigitsConstraint) {
            this.integer = ((DigitsConstraint) other).integer;
            this.fraction = ((DigitsConstraint) other).fraction;
        }
    }

    @Override
    protected void appendParams(StringBuilder sb) {
        super.appendParams(sb);
        // Null values are left out; integer "5" and fraction "2" add ", integer = 5, fraction = 2"
        // after the base parameters.
        if (integer != null) {
            sb.append(", integer = ").append(integer);
        }
        if (fraction != null) {
            sb.append(", fraction = ").append(fraction);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so an instance of a subclass never equals a
        // DigitsConstraint.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DigitsConstraint that = (DigitsConstraint) o;
        return Objects.equals(integer, that.integer) &&
                Objects.equals(fraction, that.fraction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), integer, fraction);
    }
}
