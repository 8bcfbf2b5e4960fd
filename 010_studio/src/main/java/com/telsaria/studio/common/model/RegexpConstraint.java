/*
 * Constraint that carries an optional regular expression on top of the base constraint: it copies
 * the pattern from another regexp constraint, writes it out as a parameter after the base ones,
 * and includes it in equality and hashing.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class RegexpConstraint extends Constraint {

    private String regexp;

    public RegexpConstraint(String annotationName) {
        super(annotationName);
    }

    public RegexpConstraint(String annotationName, boolean custom) {
        super(annotationName, custom);
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    @Override
    public void copyFrom(Constraint constraint) {
        super.copyFrom(constraint);
        // Copying from a constraint of another type keeps this regexp as it was.
        if (constraint instanceof RegexpConstraint) {
            this.regexp = ((RegexpConstraint) constraint).regexp;
        }

    }

    @Override
    protected void appendParams(StringBuilder builder) {
        super.appendParams(builder);
        // A blank or null pattern adds nothing; e.g. "[0-9]+" appends , regexp = "[0-9]+" after
        // the base parameters.
        if (StringUtils.isNotBlank(regexp)) {
            builder.append(", regexp = \"").append(regexp).append("\"");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RegexpConstraint that = (RegexpConstraint) o;
        return Objects.equals(regexp, that.regexp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), regexp);
    }
}
