/*
 * Mutable operation permission for one entity, starting with no operations.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.model.Entity

class EntityPermissionModel(
        override val entity: Entity
) : EntityPermission {
    override var operations = emptySet<EntityOperation>()

    companion object {
        // The copy holds its own set, so assigning new operations to either model leaves the other
        // unchanged.
        fun copyOf(other: EntityPermission): EntityPermissionModel {
            val newModel = EntityPermissionModel(other.entity)
            newModel.operations = other.operations.toSet()
            return newModel
        }
    }
}
