/*
 * Combines a given Java safe-delete delegate with KotlinSafeDeleteProcessor for one refactoring.
 * Each element is mapped through UAST to its Java PSI; the Java delegate gets that mapped element
 * and the Kotlin delegate gets the original. An element is handled only when both accept it, and
 * extra elements to delete are the Java results followed by the Kotlin ones. Java usages go
 * straight into the caller's list, while Kotlin usages are added only if they are not inside an
 * element already listed.
 */
package com.telsaria.studio.intellij.safedelete

import com.intellij.psi.PsiElement
import com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate
import com.intellij.usageView.UsageInfo
import org.jetbrains.kotlin.idea.refactoring.safeDelete.KotlinSafeDeleteProcessor
import org.jetbrains.uast.toUElement

open class KotlinSafeDeleteDelegateProcessor(private val javaDelegate: SafeDeleteProcessorDelegate) : JavaSafeDeleteProcessor() {
    private val kotlinDelegate = KotlinSafeDeleteProcessor()

    override fun handlesElement(element: PsiElement): Boolean {
        // An invalid element, or one with no Java PSI, yields false before either delegate is
        // asked.
        return getJavaPsi(element)?.let {
            javaDelegate.handlesElement(it) && kotlinDelegate.handlesElement(element)
        } ?: false
    }

    private fun getJavaPsi(element: PsiElement?): PsiElement? {
        return if (element?.isValid == true)
            element.toUElement()?.javaPsi
        else
            null
    }

    override fun getAdditionalElementsToDelete(element: PsiElement,
                                               allElementsToDelete: Collection<PsiElement>,
                                               askUser: Boolean): Collection<PsiElement>? {
        // No de-duplication: an element returned by both delegates appears twice.
        val result = ArrayList<PsiElement>()

        // The !! assumes the element maps to Java PSI, as handlesElement required.
        val additionalElementsToDelete = javaDelegate.getAdditionalElementsToDelete(getJavaPsi(element)!!,
                allElementsToDelete, askUser)
        if (additionalElementsToDelete != null) {
            result.addAll(additionalElementsToDelete)
        }

        val additionalElementsToDelete2 = kotlinDelegate.getAdditionalElementsToDelete(element, allElementsToDelete, askUser)
        if (additionalElementsToDelete2 != null) {
            result.addAll(additionalElementsToDelete2)
        }

        return result
    }

    override fun findUsages(element: PsiElement,
                            allElementsToDelete: Array<PsiElement>,
                            usages: MutableList<in UsageInfo>): NonCodeUsageSearchInfo? {
        val classUsages = javaDelegate.findUsages(getJavaPsi(element)!!, allElementsToDelete, usages)

        val usagesAdditional = ArrayList<UsageInfo>()
        // Kotlin usages go to a separate list so they can be filtered before reaching the caller's
        // list.
        kotlinDelegate.findUsages(element, allElementsToDelete, usagesAdditional)

        // Snapshot of the elements already in usages, taken before any Kotlin usage is added, so
        // the filter checks only against earlier entries.
        val insideDeletedCondition = usages
                .mapNotNull { (it as? UsageInfo)?.element }

        for (info in usagesAdditional) {
            if (!SafeDeleteUtils.isInside(info, insideDeletedCondition)) {
                usages.add(info)
            }
        }

        // Only the Java delegate's non-code search info is returned; the Kotlin call's return
        // value is dropped.
        return classUsages
    }

    override fun prepareForDeletion(element: PsiElement) {
        // Only the Kotlin delegate is prepared; the Java delegate is not called here.
        kotlinDelegate.prepareForDeletion(element)
    }
}
