/*
 * Wraps a category DOM element and presents it as a tree. Its permissions and subcategories are
 * built by mapping the DOM children on each access, and traverse walks the tree depth first,
 * reporting to a processor.
 */
package com.telsaria.studio.backend.model.specificpermission

import com.telsaria.studio.backend.util.DomApiProperty
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.psi.xml.XmlFile
import com.intellij.util.xml.DomManager

class SpecificPermissionCategory private constructor(val configItem: CategoryItem) {

    val id: String? by DomApiProperty(configItem.id)

    val config: SpecificPermissionConfig?
        get() = configItem.xmlTag?.containingFile?.let { it as? XmlFile }?.let { SpecificPermissionConfig.create(it) }

    val permissions: List<SpecificPermission>
        get() {
            return configItem.permissions.map { SpecificPermission(it) }
        }

    val subcategories: List<SpecificPermissionCategory>
        get() = configItem.categories.map { SpecificPermissionCategory(it) }
    
    /**
     * A category without an id prints as an empty string.
     */
    override fun toString() = id ?: ""

    /**
     * Enters this category, processes its own permissions, then recurses into subcategories. Any
     * false from the processor stops the whole walk and returns false without calling exitCategory
     * for the categories still entered.
     */
    fun traverse(processor: SpecificPermissionProcessor): Boolean {
        if (!processor.enterCategory(this))
            return false
        for (permission in permissions)
            if (!processor.processPermission(permission))
                return false
        for (category in subcategories)
            if(!category.traverse(processor))
                return false

        processor.exitCategory()

        return true
    }

    companion object {
        /**
         * Built the same way as SpecificPermission: keyed on the tag via raPsiCached when a tag
         * exists, otherwise wrapped directly.
         */
        operator fun invoke(configItem: CategoryItem): SpecificPermissionCategory {
            return configItem.xmlTag?.let { tag ->
                MetadataUtil.raPsiCached(tag) { SpecificPermissionCategory(
                        DomManager.getDomManager(tag.project).getDomElement(tag)!! as CategoryItem
                        ) }
            } ?: SpecificPermissionCategory(configItem)
        }
    }
}
