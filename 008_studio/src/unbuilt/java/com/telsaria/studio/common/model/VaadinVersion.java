/*
 * Names two Vaadin major versions as plain constants with no data or methods.
 */
package com.telsaria.studio.common.model;

public enum VaadinVersion {
    VAADIN_6,
    VAADIN_7
}
