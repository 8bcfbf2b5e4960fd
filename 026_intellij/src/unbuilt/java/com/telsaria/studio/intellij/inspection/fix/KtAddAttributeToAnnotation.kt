/*
 * Adds or replaces a named argument on the Kotlin annotation entry that is the given element or
 * encloses it, then shortens references in the result, inside a write action. With no entry found,
 * nothing changes.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.kotlin.addOrReplaceArgument
import com.telsaria.studio.backend.kotlin.shortenReferences
import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtAnnotationEntry

class KtAddAttributeToAnnotation : AddAttributeToAnnotation {
    override fun invoke(psiElement: PsiElement, attrName: String, attrValue: String) {
        val entry = PsiTreeUtil.getNonStrictParentOfType(psiElement, KtAnnotationEntry::class.java)?: return
        ApplicationManager.getApplication().runWriteAction {
            entry.addOrReplaceArgument(attrName, attrValue).shortenReferences()
        }
    }
}
