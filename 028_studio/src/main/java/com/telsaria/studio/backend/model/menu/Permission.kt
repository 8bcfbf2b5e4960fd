/*
 * Pairs a target string with a permission kind, which may be unset.
 */
package com.telsaria.studio.backend.model.menu

interface Permission {
    enum class PermissionType {
        SCREEN,
        ENTITY_OP,
        ENTITY_ATTR,
        SPECIFIC
    }

    var type: PermissionType?
    var target: String
}
