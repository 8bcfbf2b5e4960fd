/*
 * Extends Java safe delete to classes that MetadataUtil.isEnum accepts, adding the enum's message
 * properties to the usages shown. findUsages collects ordinary usages through the superclass into
 * its own list. It wraps every property from MessageUtils.searchEnumProperties as a
 * CubaPropertyUsage. It then passes on only those ordinary usages that are not inside one of those
 * properties.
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
        return element is PsiClass && MetadataUtil.isEnum(element)
    }

    override fun findUsages(element: PsiElement, allElementsToDelete: Array<PsiElement>, result: MutableList<UsageInfo>): NonCodeUsageSearchInfo? {
        val psiUsages = ArrayList<UsageInfo>()
        val cubaUsages = ArrayList<UsageInfo>()
        val info = super.findUsages(element, allElementsToDelete, psiUsages)

        // Unlike the constant processor, this applies no key filter: every property returned for
        // the enum counts as a usage.
        MessageUtils.searchEnumProperties(element as PsiClass, true, true).forEach { property ->
            cubaUsages.add(CubaPropertyUsage(property, element))
        }
        result.addAll(cubaUsages)
        val cubaUsagesSet: Set<PsiElement> = cubaUsages.mapNotNull { it.element }.toSet()
        psiUsages.filter { !SafeDeleteUtils.isInside(it, cubaUsagesSet) }.forEach { result.add(it) }
        return info
    }
}
