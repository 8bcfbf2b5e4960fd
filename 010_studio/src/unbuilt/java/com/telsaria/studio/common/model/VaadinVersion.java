/*
 * Lists the two Vaadin major versions, 6 and 7.
 */
package com.telsaria.studio.common.model;

public enum VaadinVersion {
    VAADIN_6,
    VAADIN_7,
}
