/*
 * Mutable screen component permission whose three component sets can be reassigned after it is
 * built.
 */
package com.telsaria.studio.backend.role

class ScreenComponentPermissionModel(override val screenId: String) : ScreenComponentPermission {
    override var deny: Set<String> = setOf()
    override var view: Set<String> = setOf()
    override var modify: Set<String> = setOf()

    companion object {

        // toSet gives the copy its own sets, so reassigning or editing the copy leaves the source
        // permission as it was.
        fun copyOf(permission: ScreenComponentPermission) : ScreenComponentPermissionModel =
            ScreenComponentPermissionModel(permission.screenId).also {
                it.deny = permission.deny.toSet()
                it.view = permission.view.toSet()
                it.modify = permission.modify.toSet()
            }
    }

}
