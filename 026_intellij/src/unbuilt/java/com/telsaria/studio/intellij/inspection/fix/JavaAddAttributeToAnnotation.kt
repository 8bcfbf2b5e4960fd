/*
 * Sets an attribute on the Java annotation that is the given element or encloses it. The value
 * text is parsed as an expression, and class references are shortened afterwards, all inside a
 * write action. With no annotation found, nothing changes.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiAnnotationMemberValue
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.psi.util.PsiTreeUtil

class JavaAddAttributeToAnnotation : AddAttributeToAnnotation {
    override fun invoke(psiElement: PsiElement, attrName: String, attrValue: String) {
        val annotation = PsiTreeUtil.getNonStrictParentOfType(psiElement, PsiAnnotation::class.java)
                ?: return
        val project = annotation.project
        ApplicationManager.getApplication().runWriteAction {
            val elementFactory = JavaPsiFacade.getInstance(project).elementFactory
            // The value is parsed with no context and cast to an annotation member value.
            // setDeclaredAttributeValue replaces an existing attribute of that name or adds a new
            // one.
            annotation.setDeclaredAttributeValue(attrName, elementFactory.createExpressionFromText(attrValue, null) as PsiAnnotationMemberValue)
            JavaCodeStyleManager.getInstance(project).shortenClassReferences(annotation)
        }
    }
}
