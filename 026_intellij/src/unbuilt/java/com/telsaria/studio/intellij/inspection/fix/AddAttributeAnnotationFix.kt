/*
 * Quick fix that adds an annotation attribute with the given name and value by delegating to the
 * AddAttributeToAnnotation service for the flagged element's language. The same two values also
 * fill in the displayed fix name.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.intellij.CubaResourceBundle
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.Nls

class AddAttributeAnnotationFix(private val attrName: String, private val attrValue: String) : LocalQuickFix {

    @Nls
    override fun getName(): String {
        return CubaResourceBundle.message(
                "cuba.inspections.addAnnotationAttribute", attrName, attrValue)
    }

    @Nls
    override fun getFamilyName(): String {
        return name
    }

    override fun applyFix(project: Project, problemDescriptor: ProblemDescriptor) {
        val psiElement = problemDescriptor.psiElement
        val fixAttr = AddAttributeToAnnotation.getInstance(psiElement)
        // If no service is found for the element's language, nothing changes.
        fixAttr?.invoke(psiElement, attrName, attrValue)
    }
}
