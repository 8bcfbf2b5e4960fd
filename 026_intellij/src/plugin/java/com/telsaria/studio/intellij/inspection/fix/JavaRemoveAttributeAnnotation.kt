/*
 * Deletes one named attribute from the Java annotation that is the given element or encloses it,
 * inside a write action.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameValuePair
import com.intellij.psi.util.PsiTreeUtil

class JavaRemoveAttributeAnnotation : RemoveAttributeAnnotation {
    override fun invoke(psiElement: PsiElement, attrName: String) {
        ApplicationManager.getApplication().runWriteAction {
            val annotation = PsiTreeUtil.getNonStrictParentOfType(psiElement, PsiAnnotation::class.java)
            // Only the first pair whose attributeName matches is deleted. With no annotation or no
            // match, the code is left unchanged.
            val nameValuePair = annotation?.parameterList?.attributes?.firstOrNull { it.attributeName == attrName }
            nameValuePair?.delete()
        }
    }
}
