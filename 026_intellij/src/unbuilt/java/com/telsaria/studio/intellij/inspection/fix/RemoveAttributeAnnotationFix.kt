/*
 * A quick fix whose label names an annotation attribute and its value, and which delegates removal
 * of that attribute to the service for the element's language.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.intellij.CubaResourceBundle
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.Nls

class RemoveAttributeAnnotationFix(
    private val attrName: String,
    private val attrValue: String
) : LocalQuickFix {

    override fun getName(): @Nls(capitalization = Nls.Capitalization.Sentence) String {
        // attrValue only appears in the label text; the removal itself goes by attrName alone.
        return CubaResourceBundle.message("cuba.inspections.removeAnnotationAttribute", attrName, attrValue)
    }

    override fun applyFix(project: Project, problemDescriptor: ProblemDescriptor) {
        // A descriptor with no element makes the fix return silently, as does a language with no
        // registered service.
        val problemElement = problemDescriptor.psiElement ?: return

        RemoveAttributeAnnotation.getInstance(problemElement)?.invoke(problemElement, attrName)
    }

    override fun getFamilyName(): @Nls(capitalization = Nls.Capitalization.Sentence) String {
        return name
    }
}
