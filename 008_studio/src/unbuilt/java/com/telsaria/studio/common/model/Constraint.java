/*
 * Models a named validation constraint with an enabled flag and an optional message. create picks
 * a subclass from the constraint name, and copyOf combines create with copyFrom, so a copy keeps
 * its concrete class. toString renders an annotation-style label built around appendMessage.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class Constraint {
    protected static final String NOT_SET = "not set";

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
        this.enabled = enabled;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Copies only the flag and the message, because the constructor sets the name; that is why
     * copyOf goes through create first.
     */
    public void copyFrom(Constraint constraint) {
        this.enabled = constraint.enabled;
        this.message = constraint.message;
    }

    public static Constraint create(String name) {
        // Names not listed here fall back to a plain Constraint; a null name throws
        // NullPointerException from the switch.
        switch (name) {
            case "Length":
            case "Size":
                return new RangeConstraint(name);
            case "Min":
            case "Max":
                return new LongAttribute(name);
            case "DecimalMax":
            case "DecimalMin":
                return new StringAttribute(name);
            case "Pattern":
            case "Email":
                return new RegexpFilter(name);
            case "Digits":
                return new NumericAttribute(name);
        }

        return new Constraint(name);
    }

    public static Constraint copyOf(Constraint constraint) {
        Constraint newConstraint = create(constraint.getName());
        newConstraint.copyFrom(constraint);
        return newConstraint;
    }

    @Override
    public String toString() {
        // A disabled constraint prints only the NOT_SET text, whatever its name or message.
        if (!enabled) {
            return NOT_SET;
        }
        StringBuilder sb = new StringBuilder();
        appendMessage(sb);
        // The appendMessage output starts with ", ", which is replaced by an opening parenthesis.
        // Example: name NotNull with message "must be set" gives @NotNull(message = "must be
        // set"); with no message the result is just @NotNull.
        if (sb.length() > 1) {
            sb.replace(0, 2, "(");
            sb.append(")");
        }
        sb.insert(0, name);
        sb.insert(0, "@");
        return sb.toString();
    }

    protected void appendMessage(StringBuilder sb) {
        // Any text appended here must begin with a two-character separator, since toString drops
        // the first two characters. abbreviate caps the message at 20 characters and ends it in
        // "..." when it is longer.
        if (!StringUtils.isEmpty(message)) {
            sb.append(", message = \"");
            sb.append(StringUtils.abbreviate(message, 20));
            sb.append("\"");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Constraint that = (Constraint) o;
        return enabled == that.enabled && Objects.equals(name, that.name) && Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, enabled, message);
    }
}
