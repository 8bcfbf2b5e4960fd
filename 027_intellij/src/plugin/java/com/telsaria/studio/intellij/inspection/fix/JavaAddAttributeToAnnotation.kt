/*
 * Sets a named attribute on the Java annotation around a PSI element. The value is parsed from
 * text, and class references are shortened, all within one write action.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiAnnotationMemberValue
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.psi.util.PsiTreeUtil

class JavaAddAttributeToAnnotation : AddAttributeToAnnotation{
    override operator fun invoke(psiElement: PsiElement, attrName: String, attrValue: String){
        // The non-strict lookup also accepts the element itself when it is the annotation; with no
        // enclosing annotation the call changes nothing.
        val psiAnnotation = PsiTreeUtil.getNonStrictParentOfType(psiElement, PsiAnnotation::class.java) ?: return
        val project = psiAnnotation.project

        ApplicationManager.getApplication().runWriteAction(Runnable {
            val psiElementFactory = JavaPsiFacade.getInstance(project).elementFactory
            val memberValue: PsiAnnotationMemberValue = psiElementFactory.createExpressionFromText(attrValue, null) as PsiAnnotationMemberValue
            psiAnnotation.setDeclaredAttributeValue(attrName, memberValue)

            // Lets attrValue use fully qualified names, which end up in short form with imports
            // added.
            JavaCodeStyleManager.getInstance(project).shortenClassReferences(psiAnnotation)
        })
    }
}
