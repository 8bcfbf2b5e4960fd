package com.telsaria.studio.common.events;

/**
 * Holds an arbitrary {@code payload} object.
 */
public class PayloadHolder {

    /**
     * Set once in the constructor and never changed; it may be null.
     */
    private Object payload;

    public PayloadHolder(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }
}
