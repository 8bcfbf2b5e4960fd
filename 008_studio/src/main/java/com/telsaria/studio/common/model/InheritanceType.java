/*
 * Lists the inheritance mapping strategies; getDefault picks SINGLE_TABLE.
 */
package com.telsaria.studio.common.model;

public enum InheritanceType {
    SINGLE_TABLE, TABLE_PER_CLASS, JOINED;

    public static InheritanceType getDefault() {
        return SINGLE_TABLE;
    }
}
