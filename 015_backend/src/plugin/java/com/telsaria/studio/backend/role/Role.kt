/*
 * Describes a role as read-only data: identity and flags, optional description and scope, and
 * permission collections per entity, attribute, screen and specific key, with entity lookups that
 * never return null.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.model.Entity

interface Role {
    val fqn: String

    val name: String

    val default: Boolean

    val superRole: Boolean

    val description: String?

    val securityScope: String?

    val entityPermissions: List<EntityPermission>

    val entityAttributesPermissions: List<EntityAttributesPermission>

    val specificPermissions: Set<String>

    val screenIds: Set<String>

    val screenComponentPermissions: List<ScreenComponentPermission>

    /**
     * Returns attributes permission model for a given entity
     */
    fun getEntityAttributesPermission(entity: Entity): EntityAttributesPermission {
        // Takes the first match by entity equality; with no match a new model for that entity is
        // returned and not added to the list.
        val attributesPermission = entityAttributesPermissions.firstOrNull { it.entity == entity }
        return attributesPermission ?: EntityAttributesPermissionModel(entity)
    }

    fun getEntityPermission(entity: Entity): EntityPermission {
        return entityPermissions.firstOrNull { it.entity == entity } ?: EntityPermissionModel(entity)
    }
}
