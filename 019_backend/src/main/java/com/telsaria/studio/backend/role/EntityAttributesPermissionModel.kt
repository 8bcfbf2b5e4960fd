/*
 * Mutable attribute permission for one entity, whose sets start empty and whose wildcard flags
 * start false until assigned.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.common.model.Entity

class EntityAttributesPermissionModel(
        override val entity: Entity
) : EntityAttributesPermission {
    override var view = emptySet<String>()
    override var modify = emptySet<String>()
    override var wildCardView = false
    override var wildCardModify = false

    companion object {
        /**
         * The copy gets fresh sets, so reassigning either model's fields leaves the other alone;
         * the flags are read through the source's getters, so interface defaults apply when it
         * does not override them.
         */
        fun copyOf(other: EntityAttributesPermission): EntityAttributesPermissionModel {
            val newModel = EntityAttributesPermissionModel(other.entity)
            newModel.view = other.view.toSet()
            newModel.modify = other.modify.toSet()
            newModel.wildCardModify = other.wildCardModify
            newModel.wildCardView = other.wildCardView
            return newModel
        }
    }
}
