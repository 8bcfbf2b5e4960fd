/*
 * Models a named validation constraint as a bean that observers can watch; in this class only
 * changes to enabled fire a property change event, while name and message are set silently. The
 * static factory maps a constraint name to a specialised subclass, and createCopy pairs that
 * factory with copyFrom to duplicate a constraint. toString builds "@Name(params)" from
 * appendParams, which subclasses can extend, or returns "not set" when the constraint is disabled.
 */
package com.telsaria.studio.backend.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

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
        firePropertyChange(ENABLED, oldValue, enabled);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Copies only enabled and message, not name; createCopy gets the name from create. The field
     * is written directly, so no property change event fires.
     */
    public void copyFrom(Constraint constraint) {
        this.enabled = constraint.enabled;
        this.message = constraint.message;
    }

    /**
     * Names not listed fall back to a plain Constraint, and a null name throws
     * NullPointerException because a switch on a null String does. Names sharing a case share a
     * subclass that keeps the name to tell them apart.
     */
    public static Constraint create(String name) {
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
        }
        return new Constraint(name);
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
        if (!enabled)
            return NOT_SET;

        StringBuilder sb = new StringBuilder();
        appendParams(sb);
        // Each appended parameter starts with ", ", so the first two characters become "(":
        // message "required" on "NotNull" gives @NotNull(message = "required"), and with no
        // parameters the result is just @NotNull.
        if (sb.length() > 1) {
            sb.replace(0, 2, "(");
            sb.append(")");
        }
        sb.insert(0, name);
        sb.insert(0, "@");
        return sb.toString();
    }

    protected void appendParams(StringBuilder sb) {
        if (!StringUtils.isEmpty(message)) {
            sb.append(", message = \"");
            // Messages longer than 20 characters are cut to 20 including the trailing "...", which
            // keeps toString short.
            sb.append(StringUtils.abbreviate(message, 20));
            sb.append("\"");
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so a subclass instance never equals a base Constraint with the
        // same fields.
        if (o == null || getClass() != o.getClass()) return false;

        Constraint constraint = (Constraint) o;

        return enabled == constraint.enabled &&
                Objects.equals(name, constraint.name) &&
                Objects.equals(message, constraint.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, enabled, message);
    }
}
