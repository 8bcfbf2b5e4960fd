/*
 * Declares an enum whose only constant is LOOKUP_FOR_ENTITY.
 */
package com.telsaria.studio.backend.ed.attr;

public enum AttributeAppendOption {
    LOOKUP_FOR_ENTITY
}
