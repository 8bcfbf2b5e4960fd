/*
 * Extends Java safe delete so that removing an enum constant also reports the message properties
 * keyed by that constant. handlesElement claims only enum constants whose class MetadataUtil
 * treats as an enum, and findUsages relies on that when it casts without checking. findUsages
 * merges two sources: property entries whose key equals ClassName.CONSTANT, for example
 * Status.ACTIVE for the constant ACTIVE in the enum Status, and the usages found by the default
 * Java processor.
 */
package com.telsaria.studio.intellij.safedelete.enum_

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.safedelete.CubaPropertyUsage
import com.telsaria.studio.intellij.safedelete.SafeDeleteUtils
import com.telsaria.studio.intellij.util.message.MessageUtils
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiEnumConstant
import com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo
import com.intellij.usageView.UsageInfo

class EnumConstantSafeDeleteProcessor : JavaSafeDeleteProcessor() {

    override fun handlesElement(element: PsiElement?): Boolean {
        if (element is PsiEnumConstant) {
            val containingClass = element.containingClass
            if (containingClass != null && MetadataUtil.isEnum(containingClass)) {
                return true
            }
        }
        return false
    }

    override fun findUsages(element: PsiElement, allElementsToDelete: Array<out PsiElement>, result: MutableList<in UsageInfo>): NonCodeUsageSearchInfo? {
        val superUsages = ArrayList<UsageInfo>()
        val propertyUsages = ArrayList<UsageInfo>()
        val constant = element as PsiEnumConstant
        val info = super.findUsages(element, allElementsToDelete, superUsages)
        val containingClass = constant.containingClass
        if (containingClass != null) {
            val s = "${containingClass.name}.${constant.name}"
            // Every property returned for the class is compared by key, and each exact match,
            // duplicates included, becomes a property usage tied to the constant.
            MessageUtils.searchEnumProperties(containingClass, true, true).forEach {
                if (it.key == s) {
                    propertyUsages.add(CubaPropertyUsage(it, element))
                }
            }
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
