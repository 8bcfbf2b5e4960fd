package com.telsaria.studio.common.events;

/**
 * Associates a payload model with a String identifier.
 */
public class NamedPayload {

    private Object payload;
    private String name;

    /**
     * Payload comes first and the name second; both are fixed once constructed.
     */
    public NamedPayload(Object payload, String name) {
        this.payload = payload;
        this.name = name;
    }

    public Object getPayload() {
        return payload;
    }

    public String getName() {
        return name;
    }
}
