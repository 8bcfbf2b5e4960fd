/*
 * Keeps a permission's target and type in fields. The second constructor copies them from any
 * Permission.
 */
package com.telsaria.studio.backend.model.menu

class PermissionModel(override var target: String, override var type: Permission.PermissionType?) : Permission {
    constructor(permission: Permission) : this(permission.target, permission.type)
}
