/*
 * A Constraint that adds a regular expression string. The subclass copies, prints and compares
 * that string alongside the base constraint fields.
 */
package com.telsaria.studio.backend.model;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class PatternConstraint extends Constraint {

    private String regexp;

    public PatternConstraint(String field) {
        super(field);
    }

    public PatternConstraint(String field, boolean onField) {
        super(field, onField);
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
        // Copying from a constraint of another kind transfers only the base fields and leaves this
        // regexp unchanged.
        if (constraint instanceof PatternConstraint) {
            PatternConstraint patternConstraint = (PatternConstraint) constraint;
            this.regexp = patternConstraint.regexp;
        }
    }

    @Override
    protected void appendParams(StringBuilder sb) {
        super.appendParams(sb);
        // A blank regexp is left out of the output. For example, "[a-z]+" appends , regexp =
        // "[a-z]+" with the text inserted as-is.
        if (StringUtils.isNotBlank(regexp)) {
            sb.append(", regexp = \"").append(regexp).append("\"");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PatternConstraint that = (PatternConstraint) o;
        return Objects.equals(regexp, that.regexp);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the regexp so that objects equal under equals hash alike.
        return Objects.hash(super.hashCode(), regexp);
    }
}
