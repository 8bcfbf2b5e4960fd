/*
 * Validation constraint that adds one regular expression string to the fields of Constraint, takes
 * part in copying, in parameter rendering and in equality, and leaves regexp null until it is set.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class PatternConstraint extends Constraint {

    private String regexp;

    public PatternConstraint(String name) {
        super(name);
    }

    public PatternConstraint(String name, boolean enabled) {
        super(name, enabled);
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    @Override
    public void copyFrom(Constraint other) {
        super.copyFrom(other);
        if (other instanceof PatternConstraint) {
            this.regexp = ((PatternConstraint) other).regexp;
        }
    }

    /**
     * A blank or null regexp adds nothing. Otherwise it writes ", regexp = " and the value,
     * quoting it only when isEditableProperty("regexp") is true: ^a+$ becomes , regexp = "^a+$" or
     * , regexp = ^a+$.
     */
    protected void appendParams(StringBuilder sb ){
        super.appendParams(sb);
        if (StringUtils.isNotBlank(regexp)) {
            sb.append(", regexp = ");
            if (isEditableProperty("regexp")) sb.append("\"");
            sb.append(regexp);
            if (isEditableProperty("regexp")) sb.append("\"");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is compared, so a subclass instance never equals a plain PatternConstraint.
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
