/*
 * Three output modes, OBF, PRETTY and DETAILED, with no further data.
 */
package com.telsaria.studio.common.model;

public enum OutputMode {
    OBF, PRETTY, DETAILED
}
