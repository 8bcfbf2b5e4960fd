/*
 * Carries a source object that is fixed at construction and a mutable active flag, which stays
 * false until setActive is called.
 */
package com.telsaria.studio.common.events;

public class ActiveStateEvent {

    private Object source;

    private boolean active;

    public ActiveStateEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
