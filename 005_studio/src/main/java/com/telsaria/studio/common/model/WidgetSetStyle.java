package com.telsaria.studio.common.model;

/**
 * Supported styles of the widget set
 */
public enum WidgetSetStyle {
    /**
     * Renaming a constant changes what name() and valueOf() return.
     */
    OBF,
    PRETTY,
    DETAILED
}
