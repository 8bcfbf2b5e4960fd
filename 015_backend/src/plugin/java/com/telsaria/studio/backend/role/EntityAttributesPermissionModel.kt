/*
 * Mutable permission whose sets start empty and flags false; copyOf fills a fresh instance from
 * any EntityAttributesPermission, such as the PSI-built one.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.model.Entity

class EntityAttributesPermissionModel(
    override val entity: Entity
) : EntityAttributesPermission {
    override var view: Set<String> = emptySet()

    override var modify: Set<String> = emptySet()

    /**
     * Stored instead of derived, so this flag can be true alongside wildCardModify.
     */
    override var wildCardView: Boolean = false

    override var wildCardModify: Boolean = false

    companion object {
        fun copyOf(permission: EntityAttributesPermission): EntityAttributesPermissionModel {
            val model = EntityAttributesPermissionModel(permission.entity)

            // toSet builds new sets, so the copy shares no set objects with the source.
            model.view = permission.view.toSet()
            model.modify = permission.modify.toSet()
            model.wildCardModify = permission.wildCardModify
            model.wildCardView = permission.wildCardView
            return model
        }
    }
}
