/*
 * Deletes the named attribute from the Java annotation around a PSI element in a write action;
 * with no annotation, or no matching name-value pair, nothing changes.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameValuePair
import com.intellij.psi.util.PsiTreeUtil

class JavaRemoveAttributeAnnotation: RemoveAttributeAnnotation{
    override operator fun invoke(psiElement: PsiElement, attrName: String){
        ApplicationManager.getApplication().runWriteAction(Runnable {
            (PsiTreeUtil.getNonStrictParentOfType(psiElement, PsiAnnotation::class.java)?.findAttribute(attrName) as? PsiNameValuePair)?.delete()
        })
    }
}
