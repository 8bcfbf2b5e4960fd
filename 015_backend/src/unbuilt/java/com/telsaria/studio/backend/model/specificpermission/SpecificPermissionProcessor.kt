/*
 * Callbacks for walking permission configs; every default accepts the element and does nothing
 * else.
 */
package com.telsaria.studio.backend.model.specificpermission

interface SpecificPermissionProcessor {

    fun processPermission(permission: SpecificPermission): Boolean = true

    fun enterCategory(category: SpecificPermissionCategory): Boolean = true

    fun exitCategory() {
    }

}
