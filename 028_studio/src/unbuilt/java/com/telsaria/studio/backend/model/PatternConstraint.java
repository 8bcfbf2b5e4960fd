/*
 * Constraint subtype that adds a regular expression. The regexp takes part in copying, parameter
 * rendering, the property id list and equality, each time after the superclass has done its own
 * part.
 */
package com.telsaria.studio.backend.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class PatternConstraint extends Constraint {

    private String regexp;

    public PatternConstraint(String beanValidationerType) {
        super(beanValidationerType);
    }

    public PatternConstraint(String beanValidationerType, boolean hasTargetClass) {
        super(beanValidationerType, hasTargetClass);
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
        // Copying from a constraint of another class copies only the superclass fields and leaves
        // the current regexp unchanged.
        if (constraint instanceof PatternConstraint)
            regexp = ((PatternConstraint) constraint).regexp;
    }

    @Override
    protected void appendParams(StringBuilder result) {
        super.appendParams(result);
        // A blank regexp adds nothing. Otherwise the text is appended as it stands, so "[a-z]+"
        // adds , regexp = "[a-z]+".
        if (StringUtils.isNotBlank(regexp)) {
            result.append(", regexp = \"");
            result.append(regexp);
            result.append("\"");
        }
    }

    @Override
    public List<String> getPropertyIds() {
        // The inherited list is copied before "regexp" is added, so the superclass's list is never
        // changed.
        List<String> ids = new ArrayList<>(super.getPropertyIds());
        ids.add("regexp");
        return ids;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;
        PatternConstraint that = (PatternConstraint) o;
        return Objects.equals(regexp, that.regexp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), regexp);
    }

}
