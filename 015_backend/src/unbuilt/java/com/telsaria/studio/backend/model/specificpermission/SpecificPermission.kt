/*
 * Wraps a permission item, exposing its id and the specific permission config built from its XML
 * file.
 */
package com.telsaria.studio.backend.model.specificpermission

import com.telsaria.studio.backend.util.DomApiProperty
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.psi.xml.XmlFile
import com.intellij.util.xml.DomManager

class SpecificPermission private constructor(val configItem: PermissionItem) {
    companion object {
        // Cached per XML tag; an item without a tag gets an uncached instance
        operator fun invoke(configItem: PermissionItem): SpecificPermission {
            val tag = configItem.xmlTag ?: return SpecificPermission(configItem)
            return MetadataUtil.raPsiCached(tag) {
                // Builds from the DOM element resolved for the tag, not from the passed item.
                SpecificPermission(DomManager.getDomManager(tag.project).getDomElement(tag) as PermissionItem)
            }
        }
    }

    val id by DomApiProperty(configItem.id)
    /**
     * Null when the item has no XML tag or its file isn't an XmlFile; create runs on every read.
     */
    val config: SpecificPermissionConfig?
        get() = (configItem.xmlTag?.containingFile as? XmlFile)?.let { SpecificPermissionConfig.create(it) }
}
