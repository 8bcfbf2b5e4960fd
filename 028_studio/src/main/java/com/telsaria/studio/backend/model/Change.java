/*
 * Holds a before value and an after value as plain objects, with no type kept; the generic getters
 * cast to whatever type the caller asks for.
 */
package com.telsaria.studio.backend.model;

public class Change {
    private Object prev;
    private Object curr;

    public Change(Object prev, Object curr) {
        this.prev = prev;
        this.curr = curr;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPrev() {
        return (T) prev;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCurr() {
        return (T) curr;
    }

    @Override
    public String toString() {
        return "Change{" +
                "" + prev +
                ", " + curr +
                '}';
    }
}
