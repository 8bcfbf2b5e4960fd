/*
 * Three output style choices, with no data or behaviour attached.
 */
package com.telsaria.studio.common.model;

public enum OutputStyle {
    OBF,
    PRETTY,
    DETAILED
}
