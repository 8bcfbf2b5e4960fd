/*
 * DOM element holding permission and category sub-tags. The add methods create new child tags,
 * while the lists read the existing ones.
 */
package com.telsaria.studio.backend.model.specificpermission

import com.intellij.util.xml.DomElement
import com.intellij.util.xml.SubTagList

interface PermissionOwner : DomElement {
    fun addPermission(): PermissionItem

    fun addCategory(): CategoryItem

    @get:SubTagList("permission")
    val permissions: List<PermissionItem>

    @get:SubTagList("category")
    val categories: List<CategoryItem>
}
