/*
 * Holds a mutable Role whose fields are plain properties, set by assignment or by copyOf, which
 * snapshots any other Role. copyOf builds fresh sets and lists and passes each nested permission
 * through its model's own copyOf, so the copy holds model types.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.model.Entity

class RoleModel: Role {

    companion object {
        fun copyOf(role: Role) = RoleModel().also {
            it.fqn = role.fqn
            it.name = role.name
            it.default = role.default
            it.superRole = role.superRole
            it.description = role.description
            it.securityScope = role.securityScope
            it.specificPermissions = role.specificPermissions.toSet()
            it.entityPermissions = role.entityPermissions.map { EntityPermissionModel.copyOf(it) }
            it.screenIds = role.screenIds.toSet()
            it.screenComponentPermissions = role.screenComponentPermissions.map { ScreenComponentPermissionModel.copyOf(it) }
            it.entityAttributesPermissions = role.entityAttributesPermissions.map { EntityAttributesPermissionModel.copyOf(it) }
        }
    }

    /**
     * fqn and name are lateinit, so reading them before copyOf or an assignment throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var fqn: String
    override lateinit var name: String
    override var default = false
    override var superRole = false
    override var description: String? = null
    override var securityScope: String? = null
    override var entityPermissions = listOf<EntityPermissionModel>()
    override var entityAttributesPermissions = listOf<EntityAttributesPermissionModel>()
    override var specificPermissions = setOf<String>()
    override var screenIds = setOf<String>()
    override var screenComponentPermissions = listOf<ScreenComponentPermissionModel>()

    override fun getEntityPermission(entity: Entity): EntityPermissionModel {
        // A null from the Role default throws NullPointerException here, and a result that is not
        // the model type throws ClassCastException.
        return super.getEntityPermission(entity)!! as EntityPermissionModel
    }

    override fun getEntityAttributesPermission(entity: Entity): EntityAttributesPermissionModel {
        return super.getEntityAttributesPermission(entity)!! as EntityAttributesPermissionModel
    }

}
