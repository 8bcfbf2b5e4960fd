/*
 * Replaces a Java annotation flagged by an inspection with an annotation of another fully
 * qualified name, and can carry over its attributes. The new annotation is built from text and
 * swapped in inside a write action. Class references are then shortened and imports optimized, so
 * the fully qualified name becomes a simple name plus an import.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiNameValuePair
import com.intellij.psi.codeStyle.JavaCodeStyleManager

class JavaAnnotationReplacer(val project: Project) : AnnotationReplacer() {

    override fun replace(problemDescriptor: ProblemDescriptor, annotationFqn: String, migrateValueAttr: Boolean) {
        // Descriptors whose element is not a PsiAnnotation are ignored without any change.
        if (problemDescriptor.psiElement !is PsiAnnotation)
            return

        val annotation = problemDescriptor.psiElement as PsiAnnotation

        val styleManager = JavaCodeStyleManager.getInstance(project)
        ApplicationManager.getApplication().runWriteAction {
            val elementFactory = JavaPsiFacade.getInstance(project).elementFactory
            // With migration off, the suffix is empty and the result is a bare "@fqn" with no
            // attributes.
            val attributeValueList = if (migrateValueAttr) {
                getAttributesAsString(annotation.parameterList.attributes)
            } else ""
            val newAnnotation = annotation
                    .replace(elementFactory.createAnnotationFromText("@$annotationFqn$attributeValueList", annotation.context)) as PsiAnnotation
            styleManager.shortenClassReferences(newAnnotation)
            styleManager.optimizeImports(newAnnotation.containingFile)
        }
    }

    /**
     * An empty array gives "" so no parentheses are added. An unnamed `"a"` and `size = 2` become
     * `("a", size =2)`.
     */
    private fun getAttributesAsString(attributes: Array<PsiNameValuePair>): String {
        return if (attributes.isEmpty())
            ""
        else
            attributes.joinToString(", ", "(", ")") {
                nameValuePairToString(it)
            }
    }

    /**
     * Literals, references and any other value kind keep their source text.
     */
    private fun nameValuePairToString(pair: PsiNameValuePair): CharSequence {
        // A named pair gets the prefix "name =" with no space after it; a null value contributes
        // empty text.
        val nameAsString = pair.name?.run {
            "$this ="
        } ?: ""
        val valueString = pair.value?.text ?: ""
        return nameAsString + valueString
    }
}
