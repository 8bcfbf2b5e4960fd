/*
 * Represents one named validation constraint with an enabled flag and an optional message. The
 * static create factory maps a constraint name to a matching subclass, and createCopy builds a
 * fresh instance of that class before copying the state. toString renders an enabled constraint in
 * annotation form, with subclasses adding their own parameters through appendParams.
 */
package com.telsaria.studio.backend.model;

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

    public void copyFrom(Constraint o) {
        this.enabled = o.enabled;
        this.message = o.message;
    }

    /**
     * Each known name gets its dedicated subclass; any other name, such as "NotNull", falls back
     * to a plain Constraint.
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

    /**
     * The copy's class comes from create, so whichever copyFrom that class has is the one that
     * runs. The name itself is set by create, not by copyFrom.
     */
    public static Constraint createCopy(Constraint source) {
        Constraint copy = create(source.getName());
        copy.copyFrom(source);
        return copy;
    }

    @Override
    public String toString() {
        if (!enabled) {
            return NOT_SET;
        }

        StringBuilder buffer = new StringBuilder();
        appendParams(buffer);

        // Each parameter is appended with a leading ", ", so the first two characters are swapped
        // for "(" before the closing ")" is added.
        if (buffer.length() > 1) {
            buffer.replace(0, 2, "(");
            buffer.append(")");
        }

        buffer.insert(0, name);
        buffer.insert(0, "@");

        return buffer.toString();
    }

    protected void appendParams(StringBuilder buffer) {
        // The message is shortened to at most 20 characters; a longer one keeps its first 17
        // characters followed by "...".
        if (!StringUtils.isEmpty(message)) {
            buffer.append(", message = \"");
            buffer.append(StringUtils.abbreviate(message, 20));
            buffer.append("\"");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes keeps a subclass instance from ever equalling a plain Constraint
        // with the same fields.
        if (o == null || getClass() != o.getClass()) return false;

        Constraint that = (Constraint) o;

        return enabled == that.enabled
                && Objects.equals(name, that.name)
                && Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, enabled, message);
    }
}
