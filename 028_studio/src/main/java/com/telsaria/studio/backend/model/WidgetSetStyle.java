/*
 * Enumerates three named styles for a widget set; declaration order fixes each constant's ordinal,
 * so OBF is 0.
 */
package com.telsaria.studio.backend.model;

public enum  WidgetSetStyle {
    OBF, PRETTY, DETAILED
}
