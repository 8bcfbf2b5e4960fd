/*
 * Extends Java safe delete to constants of enums that MetadataUtil accepts, so that message
 * properties keyed by the constant are also listed as usages. findUsages first gathers ordinary
 * usages through the superclass into a private list. It then picks properties from
 * MessageUtils.searchEnumProperties whose key matches the constant. Finally it drops any ordinary
 * usage that lies inside a matched property, so the same spot is not reported twice.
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
        return element is PsiEnumConstant &&
                element.containingClass?.let { MetadataUtil.isEnum(it) } == true
    }

    override fun findUsages(element: PsiElement, allElementsToDelete: Array<PsiElement>, result: MutableList<UsageInfo>): NonCodeUsageSearchInfo? {
        val psiUsages = ArrayList<UsageInfo>()
        val cubaUsages = ArrayList<UsageInfo>()
        val info = super.findUsages(element, allElementsToDelete, psiUsages)
        // A property key must equal the simple class name, a dot and the constant name, for
        // example Color.RED.
        val enumFqn = (element as PsiEnumConstant).containingClass?.name + "." + element.name

        element.containingClass?.let { enumClass ->
            MessageUtils.searchEnumProperties(enumClass, true, true).forEach { property ->
                if (property.key == enumFqn)
                    cubaUsages.add(CubaPropertyUsage(property, element))
            }
        }
        result.addAll(cubaUsages)
        val cubaUsagesSet = cubaUsages.mapNotNull { it.element }.toSet()
        psiUsages.filter { !SafeDeleteUtils.isInside(it, cubaUsagesSet) }.forEach { result.add(it) }
        return info
    }
}
