/*
 * Adds optional integer and fraction digit limits to a Constraint and carries them through
 * copying, parameter text and equality. copyFrom and appendParams first call the base class and
 * then add the two limits, so the base fields are handled in one place. A null limit is left out
 * of the parameter text. equals and hashCode both include the superclass result, which keeps them
 * consistent with each other.
 */
package com.telsaria.studio.backend.model;

import java.util.Objects;

public class DigitsConstraint extends Constraint  {

    /**
     * Either limit may be null, meaning unset, and appendParams then omits it.
     */
    private Integer integer;
    private Integer fraction;


    public DigitsConstraint(String messageKey) {
        super(messageKey);
    }

    public DigitsConstraint(String message, boolean editable) {
        super(message, editable);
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
    public void copyFrom(Constraint srcConstraint) {
        super.copyFrom(srcConstraint);
        // A source of another Constraint subclass still gets its base fields copied, but the digit
        // limits keep their current values.
        if (srcConstraint instanceof DigitsConstraint) {
            integer = ((DigitsConstraint) srcConstraint).integer;
            fraction = ((DigitsConstraint) srcConstraint).fraction;
        }
    }

    @Override
    protected void appendParams(StringBuilder sb) {
        super.appendParams(sb);
        // With integer = 5 and fraction = 2, this appends ", integer = 5, fraction = 2" after the
        // base parameters.
        if (integer != null) {
            sb.append(", integer = ");
            sb.append(integer);
        }
        if (fraction != null) {
            sb.append(", fraction = ");
            sb.append(fraction);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing exact classes rather than using instanceof keeps equals symmetric between this
        // class and any subclass.
        if (o == null || this.getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;
        DigitsConstraint that = (DigitsConstraint) o;
        return Objects.equals(integer, that.integer) &&
                Objects.equals(fraction, that.fraction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), integer, fraction);
    }
}
