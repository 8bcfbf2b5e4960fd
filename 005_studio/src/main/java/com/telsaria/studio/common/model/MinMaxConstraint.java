package com.telsaria.studio.common.model;

import java.util.Objects;

/**
 * Min or Max bound. A null value is unset and is left out of the parameters.
 */
public class MinMaxConstraint extends Constraint {

    private Long value;

    public MinMaxConstraint(String name) {
        super(name);
    }

    public MinMaxConstraint(String name, boolean enabled) {
        super(name, enabled);
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    @Override
    public void copyFrom(Constraint other) {
        super.copyFrom(other);
        // When other is a different constraint type, only the base fields are copied.
        if (other instanceof MinMaxConstraint) {
            this.value = ((MinMaxConstraint) other).value;
        }
    }

    @Override
    protected void appendParams(StringBuilder sb) {
        super.appendParams(sb);
        if (value != null) {
            sb.append(", value = ").append(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        MinMaxConstraint that = (MinMaxConstraint) o;
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), value);
    }
}
