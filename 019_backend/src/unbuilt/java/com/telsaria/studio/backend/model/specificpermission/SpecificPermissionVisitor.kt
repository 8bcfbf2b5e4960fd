/*
 * Base for walks that must see everything: category entries and permissions are forwarded to the
 * two abstract visit methods and always answered true. Because both hooks are final, a subclass
 * cannot stop the walk early.
 */
package com.telsaria.studio.backend.model.specificpermission

abstract class SpecificPermissionVisitor : SpecificPermissionProcessor {
    final override fun enterCategory(category: SpecificPermissionCategory): Boolean {
        visitCategory(category)
        return true
    }

    final override fun processPermission(permission: SpecificPermission): Boolean {
        visitPermission(permission)
        return true
    }

    abstract fun visitPermission(permission: SpecificPermission)

    abstract fun visitCategory(category: SpecificPermissionCategory)
}
