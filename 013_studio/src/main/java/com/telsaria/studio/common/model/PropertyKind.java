/*
 * Property kinds; getDataKinds builds a new three-element array on each call.
 */
package com.telsaria.studio.common.model;

public enum PropertyKind {

    DATATYPE,
    ENUM,
    ASSOCIATION,
    COMPOSITION,
    EMBEDDED;

    public static PropertyKind[] getDataKinds() {
        return new PropertyKind[] {DATATYPE, ENUM, ASSOCIATION};
    }
}
