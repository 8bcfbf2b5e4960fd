/*
 * Holds an entity and a replaceable set of operations; copyOf builds a separate instance from any
 * EntityPermission.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.model.Entity

class  EntityPermissionModel(
    override val entity: Entity
) : EntityPermission {

    companion object {
        fun copyOf(permission: EntityPermission) : EntityPermissionModel {
            val clone = EntityPermissionModel(permission.entity)
            // toSet means the clone does not hold the source's own set object.
            clone.operations = permission.operations.toSet()
            return clone
        }
    }

    override var operations: Set<EntityOperation> = setOf()
}
