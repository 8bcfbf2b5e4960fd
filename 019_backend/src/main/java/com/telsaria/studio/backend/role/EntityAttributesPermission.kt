/*
 * Describes which attribute names of one entity may be viewed or modified, with "*" meaning every
 * attribute.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.common.model.Entity

interface EntityAttributesPermission {
    val entity: Entity
    val view: Set<String>
    val modify: Set<String>
    /**
     * By default a modify wildcard turns the view wildcard off, so these two defaults are never
     * both true.
     */
    val wildCardView: Boolean
        get() = if (wildCardModify) false else view.contains("*")
    val wildCardModify: Boolean
        get() = modify.contains("*")
}
