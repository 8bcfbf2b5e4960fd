/*
 * Models a validation annotation with a name, an enabled flag, a message and a per-property
 * editable flag, and prints it as annotation text such as "@Size(...)". The create factory picks a
 * subclass from the annotation name. createCopy builds through that factory, so the copy has the
 * same subclass as the original. toString gathers its parameters through the overridable
 * appendParams.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class Constraint {
    protected static final String NOT_SET = "not set";
    protected String name;
    protected boolean enabled;
    protected String message;
    /**
     * A property that was never set counts as editable.
     */
    protected Map<Object, Boolean> editableProperties = new HashMap<>();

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

    public boolean isEditableProperty(Object propertyId) {
        return editableProperties.getOrDefault(propertyId, true);
    }

    public void setEditableProperty(Object propertyId, boolean editable) {
        editableProperties.put(propertyId, editable);
    }

    public void copyFrom(Constraint other) {
        this.enabled = other.enabled;
        this.message = other.message;
        this.editableProperties = other.editableProperties;
    }

    public static Constraint create(String name) {
        // Names are matched exactly and are case-sensitive; any other name gets a plain
        // Constraint, and a null name throws NullPointerException at the switch.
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

    public static Constraint createCopy(Constraint other) {
        Constraint copy = Constraint.create(other.getName());
        copy.copyFrom(other);
        return copy;
    }

    @Override
    public String toString() {
        // A disabled constraint prints "not set", whatever its other fields hold.
        if (!enabled)
            return NOT_SET;

        StringBuilder sb = new StringBuilder();
        appendParams(sb);
        // Each parameter is written with a leading ", ", so the first two characters become "(".
        // Example: an editable message "Too short" gives ", message = \"Too short\"" and then
        // "@Size(message = \"Too short\")"; with no parameters the result is just "@Size".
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
            sb.append(", message = ");
            // A message that is not editable is printed without quotes.
            if (isEditableProperty("message")) {
                sb.append("\"");
            }
            // abbreviate caps the text at 20 characters and ends longer messages with "...".
            sb.append(StringUtils.abbreviate(message, 20));
            if (isEditableProperty("message")) {
                sb.append("\"");
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, a subclass instance never equals a plain Constraint, even
        // when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        Constraint that = (Constraint) o;
        return enabled == that.enabled &&
                Objects.equals(name, that.name) &&
                Objects.equals(message, that.message) &&
                Objects.equals(editableProperties, that.editableProperties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, enabled, message, editableProperties);
    }
}
