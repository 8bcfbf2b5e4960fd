/*
 * Lists three inheritance strategies, returning SINGLE_TABLE as the default.
 */
package com.telsaria.studio.common.model;

public enum InheritanceStrategy {
    SINGLE_TABLE,
    TABLE_PER_CLASS,
    JOINED;

    public static InheritanceStrategy getDefault(){
        return SINGLE_TABLE;
    }
}
