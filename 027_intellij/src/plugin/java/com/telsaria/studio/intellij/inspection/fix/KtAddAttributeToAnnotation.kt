/*
 * Kotlin counterpart of the Java attribute adder: finds the enclosing Kotlin annotation entry,
 * then in one write action adds or replaces the named argument and shortens references in the
 * result.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.kotlin.addOrReplaceArgument
import com.telsaria.studio.backend.kotlin.shortenReferences
import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtAnnotationEntry

class KtAddAttributeToAnnotation : AddAttributeToAnnotation{
    override operator fun invoke(psiElement: PsiElement, attrName: String, attrValue: String){
        // Non-strict, so the entry itself qualifies; when there is no entry, nothing is edited.
        val ktAnnotation = PsiTreeUtil.getNonStrictParentOfType(psiElement, KtAnnotationEntry::class.java) ?: return
        ApplicationManager.getApplication().runWriteAction(Runnable {
            ktAnnotation.addOrReplaceArgument(attrName, attrValue).shortenReferences()
        })
    }
}
