/*
 * Extends Constraint with an optional regular-expression string, which takes part in copying, in
 * the parameter text, in the list of property ids and in equality and hashing. Each override calls
 * the Constraint version first and then adds the regexp on top.
 */
package com.telsaria.studio.backend.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class PatternConstraint extends Constraint {

    private String regexp;

    public PatternConstraint(String value) {
        super(value);
    }

    public PatternConstraint(String value, boolean isClosed) {
        super(value, isClosed);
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

        // The regexp is copied only when the source is also a PatternConstraint; for any other
        // Constraint the current regexp is left as it was.
        if(constraint instanceof PatternConstraint) {
            this.regexp = ((PatternConstraint) constraint).regexp;
        }
    }

    @Override
    protected void appendParams(StringBuilder stringBuilder) {
        super.appendParams(stringBuilder);

        // A null or blank regexp adds nothing. Otherwise, for a regexp such as ^a+$, the text
        // gains , regexp = "^a+$" after the inherited parameters.
        if(StringUtils.isNotBlank(regexp)) {
            stringBuilder.append(", regexp = \"")
                .append(regexp)
                .append("\"");
        }
    }

    @Override
    public List<String> getPropertyIds() {
        // The inherited list is copied before adding, so the list returned by Constraint itself is
        // not modified.
        List<String> propertyIds = new ArrayList<>(super.getPropertyIds());
        propertyIds.add("regexp");

        return propertyIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This requires the exact same class, so a PatternConstraint never equals a plain
        // Constraint or an instance of a subclass.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        PatternConstraint that = (PatternConstraint) o;
        return Objects.equals(regexp, that.regexp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), regexp);
    }
}
