/*
 * Plain enum of three output styles, carrying no data or behavior.
 */
package com.telsaria.studio.common.model;

public enum OutputStyle {
    OBF,
    PRETTY,
    DETAILED
}
