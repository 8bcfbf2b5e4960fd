/*
 * Presents a permission element as a Permission. Each read and write of type and target goes
 * straight to the element.
 */
package com.telsaria.studio.backend.model.menu

import com.telsaria.studio.backend.dom.menu.PermissionElement

class PermissionPsi(private val element: PermissionElement) : Permission {
    /**
     * A missing value reads as null.
     */
    override var type: Permission.PermissionType?
        get() = element.type.value
        set(value) { element.type.value = value }

    /**
     * A missing target reads as an empty string, never null.
     */
    override var target: String
        get() = element.target.value ?: ""
        set(value) { element.target.value = value }
}
