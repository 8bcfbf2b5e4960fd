/*
 * Adapts a Java rename processor to Kotlin: each Kotlin element is mapped to a Java-side PSI
 * element, and both the applicability check and the rename preparation are passed to the wrapped
 * processor with that element.
 */
package com.telsaria.studio.intellij.refactoring

import com.intellij.psi.PsiElement
import com.intellij.refactoring.rename.RenamePsiElementProcessor
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.uast.toUElement

open class KotlinRenameDelegateProcessor(private val javaDelegate: RenamePsiElementProcessor) : RenamePsiElementProcessor() {
    override fun canProcessElement(element: PsiElement): Boolean {
        return element is KtElement && getLightElement(element)?.let(javaDelegate::canProcessElement) == true
    }

    override fun prepareRenaming(element: PsiElement, newName: String, allRenames: MutableMap<PsiElement, String>) {
        if (element !is KtElement) return
        getLightElement(element)?.let {
            return javaDelegate.prepareRenaming(it, newName, allRenames)
        }
    }

    /**
     * A null result makes canProcessElement return false and makes prepareRenaming do nothing.
     */
    protected open fun getLightElement(element: KtElement): PsiElement? = element.toUElement()?.javaPsi
}
