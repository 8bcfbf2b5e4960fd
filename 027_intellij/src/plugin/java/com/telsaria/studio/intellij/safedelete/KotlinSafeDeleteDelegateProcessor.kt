/*
 * Runs safe delete on Kotlin declarations by combining a Java delegate, which works on the
 * element's Java PSI view obtained through UAST, with the Kotlin processor, which works on the
 * original element. handlesElement accepts an element only when both delegates do. Extra elements
 * and usages are then merged from both, and Kotlin usages are dropped when they fall inside usages
 * the Java delegate already reported.
 */
package com.telsaria.studio.intellij.safedelete

import com.intellij.psi.PsiElement
import com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate
import com.intellij.usageView.UsageInfo
import org.jetbrains.kotlin.idea.refactoring.safeDelete.KotlinSafeDeleteProcessor
import org.jetbrains.uast.toUElement

open class KotlinSafeDeleteDelegateProcessor(
        private val javaDelegate: SafeDeleteProcessorDelegate): JavaSafeDeleteProcessor() {

    private val kotlinDelegate = KotlinSafeDeleteProcessor()

    override fun handlesElement(element: PsiElement): Boolean {
        val javaPsi = getJavaPsi(element)
        return if (javaPsi != null) {
            // Both delegates must accept the element; an element with no UAST Java view is
            // rejected, which is what keeps the later !! calls valid for elements this processor
            // handles.
            javaDelegate.handlesElement(javaPsi) && kotlinDelegate.handlesElement(element)
        } else {
            false
        }
    }

    private fun getJavaPsi(element: PsiElement): PsiElement? {
        return element.toUElement()?.javaPsi
    }

    override fun getAdditionalElementsToDelete(element: PsiElement, allElementsToDelete: Collection<PsiElement>,
                                               askUser: Boolean): Collection<PsiElement> {
        val list = mutableListOf<PsiElement>()

        // Relies on handlesElement having returned true, so the Java view exists; Java results go
        // into the list ahead of the Kotlin ones.
        val javaPsi = getJavaPsi(element)!!

        val javaElementsToDelete = javaDelegate.getAdditionalElementsToDelete(javaPsi, allElementsToDelete, askUser)
        if (javaElementsToDelete != null) {
            list.addAll(javaElementsToDelete)
        }

        val kotlinElementsToDelete = kotlinDelegate.getAdditionalElementsToDelete(element, allElementsToDelete, askUser)
        if (kotlinElementsToDelete != null) {
            list.addAll(kotlinElementsToDelete)
        }

        return list
    }

    override fun findUsages(element: PsiElement,
                            allElementsToDelete: Array<PsiElement>, usages: MutableList<UsageInfo>): NonCodeUsageSearchInfo? {
        val javaPsi = getJavaPsi(element)!!
        // The Java delegate writes straight into usages, and its non-code search info is what this
        // method returns.
        val info = javaDelegate.findUsages(javaPsi, allElementsToDelete, usages)


        val list = mutableListOf<UsageInfo>()
        // Kotlin usages are gathered in a separate list so they can be filtered before merging.
        kotlinDelegate.findUsages(element, allElementsToDelete, list)

        val collection = mutableListOf<PsiElement>()
        usages.forEach {
            it.element?.let { usageElement -> collection.add(usageElement) }
        }

        // add only Kotlin usages not already covered by the Java ones
        list.forEach {
            // The check runs against the elements of every usage present after the Java pass,
            // including any that were in usages on entry.
            if (!SafeDeleteUtils.isInside(it, collection.toSet())) {
                usages.add(it)
            }
        }

        return info
    }

    override fun prepareForDeletion(element: PsiElement?) {
        // Only the Kotlin delegate prepares the element, and a null element is skipped.
        if (element != null)
                kotlinDelegate.prepareForDeletion(element)
    }
}
