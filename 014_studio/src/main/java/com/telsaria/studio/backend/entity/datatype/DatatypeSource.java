/*
 * Marks which file a registered datatype entry was loaded from.
 */
package com.telsaria.studio.backend.entity.datatype;

public enum DatatypeSource {
    DATATYPES,
    METADATA
}
