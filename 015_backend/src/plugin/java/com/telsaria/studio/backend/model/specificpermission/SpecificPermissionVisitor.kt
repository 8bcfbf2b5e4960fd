/*
 * Adapts SpecificPermissionProcessor so subclasses just visit each permission and category; the
 * final overrides always return true, leaving subclasses no say in stopping a walk.
 */
package com.telsaria.studio.backend.model.specificpermission

abstract class SpecificPermissionVisitor : SpecificPermissionProcessor {

    final override fun processPermission(permission: SpecificPermission): Boolean {
        visitPermission(permission)
        return true
    }

    final override fun enterCategory(category: SpecificPermissionCategory): Boolean {
        visitCategory(category)
        return true
    }

    abstract fun visitPermission(permission: SpecificPermission)

    abstract fun visitCategory(category: SpecificPermissionCategory)
}
