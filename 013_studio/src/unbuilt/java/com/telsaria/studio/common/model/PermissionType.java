/*
 * Four kinds of permission: screen, entity operation, entity attribute, or specific.
 */
package com.telsaria.studio.common.model;

public enum PermissionType {
    SCREEN,
    ENTITY_OP,
    ENTITY_ATTR,
    SPECIFIC
}
