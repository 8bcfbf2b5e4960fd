/*
 * Extends Java safe delete for enum classes so that deleting one also lists its message
 * properties. Unlike the constant processor, it turns every property that searchEnumProperties
 * returns for the class into a usage, with no key filter. Default Java usages are collected
 * separately and added after the property usages, except those lying inside a property usage's
 * element. The default search's non-code info is returned unchanged.
 */
package com.telsaria.studio.intellij.safedelete.enum_

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.safedelete.CubaPropertyUsage
import com.telsaria.studio.intellij.safedelete.SafeDeleteUtils
import com.telsaria.studio.intellij.util.message.MessageUtils
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo
import com.intellij.usageView.UsageInfo

class EnumSafeDeleteProcessor : JavaSafeDeleteProcessor() {
    override fun handlesElement(element: PsiElement?): Boolean {
        // Any PsiClass that MetadataUtil reports as an enum is handled, and the cast in findUsages
        // relies on this.
        return element is PsiClass && MetadataUtil.isEnum(element);
    }

    override fun findUsages(element: PsiElement, allElementsToDelete: Array<out PsiElement>, result: MutableList<in UsageInfo>): NonCodeUsageSearchInfo? {
        val superUsages = ArrayList<UsageInfo>()
        val propertyUsages = ArrayList<UsageInfo>()
        val pc = element as PsiClass
        val info = super.findUsages(element, allElementsToDelete, superUsages)
        MessageUtils.searchEnumProperties(pc, true, true).forEach {
            propertyUsages.add(CubaPropertyUsage(it,element))
        }
        result.addAll(propertyUsages)
        // usages found by the default processor are skipped when they lie inside a property usage
        val elements = propertyUsages.mapNotNull { it.element }.toSet()
        superUsages.forEach { usageInfo ->
            if (SafeDeleteUtils.isInside(usageInfo, elements).not()) {
                result.add(usageInfo)
            }
        }
        return info
    }
}
