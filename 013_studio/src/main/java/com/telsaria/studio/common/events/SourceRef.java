package com.telsaria.studio.common.events;

/**
 * Encapsulates a {@code source} reference of an arbitrary model object using
 * object reference.
 */
public class SourceRef {

    /**
     * Stored as given and possibly null; with no setter it never changes.
     */
    private Object source;

    public SourceRef(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
