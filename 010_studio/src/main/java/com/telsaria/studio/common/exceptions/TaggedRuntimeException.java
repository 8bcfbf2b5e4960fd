/*
 * Unchecked exception with an optional string tag; only the two-argument constructor sets it, so
 * getTag returns null after either of the other two.
 */
package com.telsaria.studio.common.exceptions;

public class TaggedRuntimeException extends RuntimeException {

    private String tag;

    public TaggedRuntimeException() {
    }

    public TaggedRuntimeException(String message) {
        super(message);
    }

    public TaggedRuntimeException(String message, String tag) {
        super(message);
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
