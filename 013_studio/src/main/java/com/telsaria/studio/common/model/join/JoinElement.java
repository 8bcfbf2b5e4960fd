package com.telsaria.studio.common.model.join;

public interface JoinElement {
    /**
     * Stub object that is used instead of null.
     */
    JoinElement NULL_ELEMENT = new NullJoinElement();

    /**
     * Each element reports its kind; the NULL_ELEMENT stub reports "NULL".
     */
    String getClassName();
}
