package com.telsaria.studio.backend.model.specificpermission

import com.telsaria.studio.backend.util.DomApiProperty
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.psi.xml.XmlFile
import com.intellij.util.xml.DomManager

class SpecificPermissionCategory private constructor(val configItem: CategoryItem) {

    companion object {
        // Cached per XML tag; an item without a tag gets an uncached instance
        operator fun invoke(configItem: CategoryItem): SpecificPermissionCategory {
            val tag = configItem.xmlTag ?: return SpecificPermissionCategory(configItem)
            return MetadataUtil.raPsiCached(tag) {
                SpecificPermissionCategory(DomManager.getDomManager(tag.project).getDomElement(tag) as CategoryItem)
            }
        }
    }

    val id by DomApiProperty(configItem.id)
    val config: SpecificPermissionConfig?
        get() = (configItem.xmlTag?.containingFile as? XmlFile)?.let { SpecificPermissionConfig.create(it) }
    /**
     * Rebuilt on each read, though instances for tagged items come from the per-tag cache.
     */
    val permissions: List<SpecificPermission>
        get() = configItem.permissions.map { SpecificPermission(it) }
    val subcategories: List<SpecificPermissionCategory>
        get() = configItem.categories.map { SpecificPermissionCategory(it) }

    override fun toString(): String {
        // An item with no id prints as an empty string.
        return id ?: ""
    }

    /**
     * Traverses this category and all subcategories/permissions with given [SpecificPermissionProcessor].
     *
     * @return true if the processing was completed through all components, false if it was stopped in the middle.
     */
    fun traverse(processor: SpecificPermissionProcessor): Boolean {
        // Permissions are visited before subcategories. If any callback returns false, the walk
        // stops there, and exitCategory is not called for this category or for any enclosing one
        // already entered. So enter and exit calls pair up only when the walk completes.
        if (!processor.enterCategory(this)) return false
        permissions.forEach { if (!processor.processPermission(it)) return false }
        subcategories.forEach { if (!it.traverse(processor)) return false }
        processor.exitCategory()

        return true
    }
}
