package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.backend.model.InheritanceState;

import java.io.Serializable;

/**
 * Pairs a value with its inheritance state. toXml uses the state to decide whether the value is
 * written.
 */
public class PropertyValue implements Serializable {

    private static final long serialVersionUID = 8728873645332304118L;

    private Object value;

    private InheritanceState state;

    public PropertyValue(Object value, InheritanceState state) {
        this.value = value;
        this.state = state;
    }

    public PropertyValue(Object value) {
        this.value = value;
        // A NEW value is written only when it differs from the default.
        this.state = InheritanceState.NEW;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        // Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment.
        return (T) value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public InheritanceState getState() {
        return state;
    }

    public void setState(InheritanceState state) {
        this.state = state;
    }
}
