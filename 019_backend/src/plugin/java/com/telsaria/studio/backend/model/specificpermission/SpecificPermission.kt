/*
 * Wraps a permission DOM element, exposing its id and the config of its containing XML file.
 */
package com.telsaria.studio.backend.model.specificpermission

import com.telsaria.studio.backend.util.DomApiProperty
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.psi.xml.XmlFile
import com.intellij.util.xml.DomManager

class SpecificPermission private constructor(val configItem: PermissionItem) {

    val id: String? by DomApiProperty(configItem.id)

    val config: SpecificPermissionConfig?
        get() = configItem.xmlTag?.containingFile?.let { it as? XmlFile }?.let { SpecificPermissionConfig.create(it) }

    companion object {
        /**
         * With an XML tag, the wrapper is built inside MetadataUtil.raPsiCached keyed on that tag,
         * from the DOM element resolved for it. Without a tag, the given element is wrapped
         * directly.
         */
        operator fun invoke(configItem: PermissionItem): SpecificPermission {
            return configItem.xmlTag?.let { tag ->
                MetadataUtil.raPsiCached(tag) { SpecificPermission(
                        DomManager.getDomManager(tag.project).getDomElement(tag)!! as PermissionItem
                        ) }
            } ?: SpecificPermission(configItem)
        }
    }
}
