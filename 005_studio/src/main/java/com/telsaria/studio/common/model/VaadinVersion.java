package com.telsaria.studio.common.model;

/**
 * Supported versions of the Vaadin
 */
public enum VaadinVersion {
    /**
     * Renaming a constant changes what name() and valueOf() return.
     */
    VAADIN_6,
    VAADIN_7
}
