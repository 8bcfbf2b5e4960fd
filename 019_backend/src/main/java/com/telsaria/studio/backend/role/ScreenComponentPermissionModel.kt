/*
 * A mutable version of the screen component permission: its three sets start empty and can be
 * reassigned after construction.
 */
package com.telsaria.studio.backend.role

class ScreenComponentPermissionModel(
    override val screenId: String
) : ScreenComponentPermission {

    override var deny: Set<String> = emptySet()
    override var view: Set<String> = emptySet()
    override var modify: Set<String> = emptySet()

    companion object {
        // Each set is rebuilt with toSet, so later changes to the source's sets do not reach the
        // copy, while screenId is passed through as-is.
        fun copyOf(permission: ScreenComponentPermission): ScreenComponentPermissionModel {
            return ScreenComponentPermissionModel(permission.screenId).apply {
                deny = permission.deny.toSet()
                view = permission.view.toSet()
                modify = permission.modify.toSet()
            }
        }
    }
}
