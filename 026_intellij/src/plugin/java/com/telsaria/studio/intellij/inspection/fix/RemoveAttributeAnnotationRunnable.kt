/*
 * Runnable that removes a named argument from the enclosing Kotlin annotation entry and deletes
 * the argument list once it is empty.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.kotlin.removeArgument
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtAnnotationEntry

internal class RemoveAttributeAnnotationRunnable(
        private val psiElement: PsiElement,
        private val attrName: String
) : Runnable {

    override fun run() {
        // The lookup is non-strict, so the element itself may be the entry; if no entry is found,
        // run does nothing.
        PsiTreeUtil.getNonStrictParentOfType(psiElement, KtAnnotationEntry::class.java)?.apply {
            removeArgument(attrName)
            valueArguments?.takeIf { it.isEmpty() }?.let {
                valueArgumentList?.delete()
            }
        }
    }
}
