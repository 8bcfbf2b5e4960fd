package com.telsaria.studio.common.model;

import java.util.Objects;

/**
 * DecimalMin or DecimalMax bound, kept as text. A null value is unset and is left out of the parameters.
 */
public class DecimalMinMaxConstraint extends Constraint {

    private String value;

    public DecimalMinMaxConstraint(String name) {
        super(name);
    }

    public DecimalMinMaxConstraint(String name, boolean enabled) {
        super(name, enabled);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void copyFrom(Constraint other) {
        super.copyFrom(other);
        // When other is a different constraint type, only the base fields are copied.
        if (other instanceof DecimalMinMaxConstraint) {
            this.value = ((DecimalMinMaxConstraint) other).value;
        }
    }

    @Override
    protected void appendParams(StringBuilder sb) {
        super.appendParams(sb);
        if (value != null) {
            sb.append(", value = \"").append(value).append("\"");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DecimalMinMaxConstraint that = (DecimalMinMaxConstraint) o;
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), value);
    }
}
