/*
 * Replaces a flagged Java annotation with one of another fully qualified type, optionally copying
 * its attributes as text. Inside one write action the new annotation is parsed in the old one's
 * context, swapped in, shortened, and the file's imports are optimized.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiLiteralExpression
import com.intellij.psi.PsiNameValuePair
import com.intellij.psi.PsiReferenceExpression
import com.intellij.psi.codeStyle.JavaCodeStyleManager

class JavaAnnotationReplacer(val project: Project) : AnnotationReplacer(){

    override fun replace(problemDescriptor: ProblemDescriptor, annotationFqn: String, migrateValueAttr: Boolean) {
        // When the problem element is not an annotation, nothing happens.
        val oldAnnotation = problemDescriptor.psiElement as? PsiAnnotation
                ?: return
        val codeStyleManager = JavaCodeStyleManager.getInstance(project)
        ApplicationManager.getApplication().runWriteAction(Runnable {
            val psiElementFactory = JavaPsiFacade.getInstance(project).elementFactory
            val paramsStr = if (migrateValueAttr) getAttributesAsString(oldAnnotation.parameterList.attributes) else ""
            // With annotationFqn "a.b.New" and a pair value = 1, the text is "@a.b.New(value =1)".
            val owAnnotation = psiElementFactory.createAnnotationFromText("@$annotationFqn$paramsStr", oldAnnotation.context)
            val newAnnotation = oldAnnotation.replace(owAnnotation) as PsiAnnotation
            codeStyleManager.shortenClassReferences(newAnnotation)
            // Removes imports left unused, such as the old annotation's.
            codeStyleManager.optimizeImports(newAnnotation.containingFile)
        })
    }

    /**
     * Named pairs become "name =text" and unnamed ones just the text; a missing value adds
     * nothing. With no attributes the result is "", so no parentheses are added.
     */
    fun getAttributesAsString(attributes: Array<PsiNameValuePair>): String =
            if (attributes.isNotEmpty()) attributes.joinToString(separator = ", ", prefix = "(", postfix = ")") {
                (it.name?.let { "$it =" } ?: "") + when(it.value) {
                    is PsiLiteralExpression -> (it.value as PsiLiteralExpression).text
                    is PsiReferenceExpression -> (it.value as PsiReferenceExpression).text
                    else -> it.value?.text ?: ""
                }
            } else ""
}
