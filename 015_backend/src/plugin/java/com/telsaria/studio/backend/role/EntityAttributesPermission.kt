/*
 * Declares which attribute names of an entity may be viewed or modified; a "*" entry in modify
 * makes wildCardView false.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.model.Entity

interface EntityAttributesPermission {
    val entity: Entity
    val view: Set<String>
    val modify: Set<String>
    val wildCardView: Boolean
        get() = (!wildCardModify && view.contains("*"))
    val wildCardModify: Boolean
        get() = modify.contains("*")
}
