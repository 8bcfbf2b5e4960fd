/*
 * Three fixed code style choices, declared in the order OBF, PRETTY, DETAILED, which is also their
 * ordinal order.
 */
package com.telsaria.studio.common.model;

public enum CodeStyle {
    OBF,
    PRETTY,
    DETAILED
}
