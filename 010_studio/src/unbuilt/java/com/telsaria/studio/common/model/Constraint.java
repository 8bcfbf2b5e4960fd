/*
 * Named validation constraint with an enabled flag and an optional message. The create factory
 * maps a constraint name to an instance of a matching class. copyOf uses create to build a new
 * object of that kind and then copies state into it. toString renders an enabled constraint in
 * annotation style, with attributes supplied by the appendAttributes hook.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class Constraint {
    /**
     * Text that toString returns for any disabled constraint, whatever its name or message.
     */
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
     * Copies only enabled and message; the name stays the one set when this object was
     * constructed.
     */
    public void copyFrom(Constraint other) {
        this.enabled = other.enabled;
        this.message = other.message;
    }

    /**
     * Picks the class from the name; any name not listed gives a plain Constraint, and a null name
     * throws NullPointerException from the String switch.
     */
    public static Constraint create(String type) {
        switch (type) {
            case "Min":
            case "Max":
                return new LongProperty(type);
            case "Size":
            case "Length":
                return new RangedConstraint(type);
            case "DecimalMin":
            case "DecimalMax":
                return new DecimalRangeConstraint(type);
            case "Pattern":
            case "Email":
                return new RegexpConstraint(type);
            case "Digits":
                return new DigitsConstraint(type);
            default:
                return new Constraint(type);
        }
    }

    /**
     * The copy's class comes from the source's current name, and state is then copied with the new
     * object's copyFrom.
     */
    public static Constraint copyOf(Constraint from) {
        Constraint result = create(from.getName());
        result.copyFrom(from);
        return result;
    }

    @Override
    public String toString() {
        if (!enabled)
            return NOT_SET;

        StringBuilder sb = new StringBuilder();
        appendAttributes(sb);
        // Attributes begin with ", ", so their first two characters become "(" and a ")" closes
        // them: message "too short" on Size gives @Size(message = "too short"), while no
        // attributes give just @Size.
        if (sb.length() > 1) {
            sb.replace(0, 2, "(");
            sb.append(")");
        }
        sb.insert(0, name);
        sb.insert(0, "@");
        return sb.toString();
    }

    /**
     * Overrides must begin each attribute with ", " to fit the replacement made in toString;
     * abbreviate keeps the message within 20 characters and ends longer ones with "...".
     */
    protected void appendAttributes(StringBuilder sb) {
        if (!StringUtils.isEmpty(message)) {
            sb.append(", message = \"");
            sb.append(StringUtils.abbreviate(message, 20));
            sb.append("\"");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check keeps a subclass from equaling a plain Constraint that has the same
        // name, flag and message.
        if (o == null || getClass() != o.getClass()) return false;

        Constraint that = (Constraint) o;

        return enabled == that.enabled && Objects.equals(name, that.name) && Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, enabled, message);
    }
}
