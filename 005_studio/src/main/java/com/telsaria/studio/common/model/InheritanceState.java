package com.telsaria.studio.common.model;

/**
 * How an element relates to the parent layer.
 */
public enum InheritanceState {
    /**
     * Initial element is not overridden by a repository layer.
     */
    PARENT,

    /**
     * Initial element is overridden.
     */
    MODIFIED,

    /**
     * Initial element was created and it is not included in a parent layer.
     */
    NEW
}
