/*
 * Represents one validation annotation by name, with an enabled flag and a message, and reports
 * changes to enabled through JGoodies property change support. create maps annotation names to
 * subclasses, and createCopy pairs it with copyFrom. toString renders an enabled constraint as
 * annotation text built from appendParams.
 */
package com.telsaria.studio.backend.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class Constraint extends com.jgoodies.binding.beans.Model {
    protected static final String NOT_SET = "not set";

    public static final String NAME = "name";
    public static final String ENABLED = "enabled";
    protected String name;
    protected boolean enabled;
    protected String message;

    public Constraint(String name) {
        this.name = name;
    }

    public Constraint(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean oldValue = this.enabled;
        this.enabled = enabled;
        // Only this setter fires a change event; setName and setMessage change their fields
        // without notifying listeners.
        firePropertyChange(ENABLED, oldValue, enabled);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void copyFrom(Constraint constraint) {
        // name is not copied; createCopy gets it from create instead.
        enabled = constraint.enabled;
        message = constraint.message;
    }

    public static Constraint create(String name) {
        // Names are matched exactly and case-sensitively; any other name, e.g. "NotNull", falls
        // back to a plain Constraint.
        switch (name) {
            case "Min":
            case "Max":
                return new MinMaxConstraint(name);
            case "Size":
            case "Length":
                return new SizeConstraint(name);
            case "DecimalMin":
            case "DecimalMax":
                return new DecimalMinMaxConstraint(name);
            case "Pattern":
            case "Email":
                return new PatternConstraint(name);
            case "Digits":
                return new DigitsConstraint(name);
            default:
                return new Constraint(name);
        }
    }

    public static Constraint createCopy(Constraint constraint) {
        Constraint copy = create(constraint.getName());
        copy.copyFrom(constraint);
        return copy;
    }

    public List<String> getPropertyIds() {
        return Arrays.asList(NAME, ENABLED, "message");
    }

    @Override
    public String toString() {
        if (!enabled) {
            return NOT_SET;
        }
        StringBuilder sb = new StringBuilder();
        appendParams(sb);
        // appendParams output is expected to begin with ", "; those two characters are replaced by
        // "(" and a closing ")" is added. With name "Size" and message "too long" this yields
        // @Size(message = "too long"); with no params the result is just @Size.
        if (sb.length() > 1) {
            sb.replace(0, 2, "(");
            sb.append(")");
        }
        sb.insert(0, name);
        sb.insert(0, "@");
        return sb.toString();
    }

    protected void appendParams(StringBuilder sb) {
        //common parameters for almost all constraints
        if (!StringUtils.isEmpty(message)) {
            sb.append(", message = \"")
                    .append(StringUtils.abbreviate(message, 20))
                    .append("\"");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes keeps a SizeConstraint, for instance, from equaling a plain
        // Constraint with the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        Constraint that = (Constraint) o;
        return enabled == that.enabled &&
                Objects.equals(name, that.name) &&
                Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, enabled, message);
    }
}
