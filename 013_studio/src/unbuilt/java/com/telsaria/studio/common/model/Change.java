/*
 * Pairs a previous and a current value of any type.
 */
package com.telsaria.studio.common.model;

public class Change {

    private Object prev;
    private Object curr;

    public Change(Object prev, Object curr) {
        this.prev = prev;
        this.curr = curr;
    }

    /**
     * The cast is unchecked, so a wrong target type fails only where the caller assigns the
     * result.
     */
    public <T> T getPrev() {
        return (T) prev;
    }

    public <T> T getCurr() {
        return (T) curr;
    }

    @Override
    public String toString() {
        return "Change{" + prev + ", " + curr + "}";
    }
}
