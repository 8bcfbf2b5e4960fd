/*
 * Resolves a specific permission id to the XML element that defines it, searching every permission
 * config the loader returns. Completion offers all defined permission elements. Both methods walk
 * each config through traversePermissions with IntelliJ processors.
 */
package com.telsaria.studio.intellij.reference.provider.role

import com.telsaria.studio.backend.model.specificpermission.SpecificPermission
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionsLoader
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.xml.XmlElement
import com.intellij.util.AdapterProcessor
import com.intellij.util.CommonProcessors

class SpecificPermissionReference(
    element: PsiLanguageInjectionHost,
    internal val permissionId: String
) :
    PsiReferenceBase<PsiLanguageInjectionHost>(element) {

    override fun resolve(): PsiElement? {
        val loader = SpecificPermissionsLoader.getInstance(element.project)
        for (config in loader.loadConfigs()) {
            // FindFirstProcessor records the first permission whose id equals permissionId and
            // then stops that traversal. Configs are checked in loader order, so the first match
            // wins and later configs are not scanned.
            val foundCallback = object : CommonProcessors.FindFirstProcessor<SpecificPermission>() {
                override fun accept(t: SpecificPermission): Boolean {
                    return t.id == permissionId
                }
            }

            config.traversePermissions(foundCallback)

            if (foundCallback.isFound) {
                return foundCallback.foundValue!!.configItem.xmlElement
            }
        }
        return null
    }

    override fun getVariants(): Array<Any> {
        val loader = SpecificPermissionsLoader.getInstance(element.project)
        val result = ArrayList<Any>()
        for (config in loader.loadConfigs()) {
            val found = ArrayList<XmlElement>()
            val processor = CommonProcessors.CollectProcessor<XmlElement>(found)
            // AdapterProcessor maps each permission to its XML element before the collect
            // processor stores it. Elements from all configs are added without removing
            // duplicates.
            config.traversePermissions(AdapterProcessor(processor) {
                it.configItem.xmlElement
            })
            result.addAll(found)
        }
        return result.toTypedArray()
    }
}
