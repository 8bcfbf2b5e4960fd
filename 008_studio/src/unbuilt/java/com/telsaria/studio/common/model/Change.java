/*
 * Records a pair of previous and current values. The generic getters cast unchecked to whatever
 * type the caller expects, so a wrong type fails only where the result is used.
 */
package com.telsaria.studio.common.model;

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
        // Prints as Change{prev, curr}.
        return "Change{" +
                prev +
                ", " + curr +
                '}';
    }
}
