/*
 * Two Vaadin major versions, as plain constants without data.
 */
package com.telsaria.studio.common.model;

public enum VaadinVersion {
    VAADIN_6,
    VAADIN_7;
}
