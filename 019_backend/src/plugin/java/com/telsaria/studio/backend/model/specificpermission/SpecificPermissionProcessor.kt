/*
 * Callbacks for walking permission configs; each one returns true and does nothing by default, so
 * an implementer overrides only the hooks it needs.
 */
package com.telsaria.studio.backend.model.specificpermission

interface SpecificPermissionProcessor {
    fun processPermission(permission: SpecificPermission): Boolean = true
    fun enterCategory(category: SpecificPermissionCategory): Boolean = true
    fun exitCategory() {}
}
