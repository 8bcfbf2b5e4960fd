package com.telsaria.studio.common.events;

/**
 * Associates a particular payload with a boolean value.
 */
public class ToggledPayload {

    /**
     * Both values are fixed at construction; there are no setters to change them.
     */
    private Object payload;
    private boolean flag;

    public ToggledPayload(Object payload, boolean flag) {
        this.payload = payload;
        this.flag = flag;
    }

    public Object getPayload() {
        return payload;
    }

    public boolean getFlag() {
        return flag;
    }
}
