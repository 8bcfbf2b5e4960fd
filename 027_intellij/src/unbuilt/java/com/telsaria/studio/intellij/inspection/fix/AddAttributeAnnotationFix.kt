/*
 * A local quick fix that adds one attribute and value to an annotation. It delegates the edit to
 * the AddAttributeToAnnotation service found for the problem element.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.intellij.CubaResourceBundle
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project

/**
 * Add attribute[attrName] with value[attrValue] to annotation chosen as
 * quick fix where this quick fix was founded
 */
class AddAttributeAnnotationFix(private val attrName: String,
                                private val attrValue: String) : LocalQuickFix {
    override fun getName(): String {
        return CubaResourceBundle.message("cuba.inspections.addAnnotationAttribute",attrName,attrValue)
    }

    override fun getFamilyName(): String {
        // The family name reuses the display name, which is built from the attribute name and
        // value.
        return name
    }

    override fun applyFix(project: Project, problemDescriptor: ProblemDescriptor) {
        val problemElement = problemDescriptor.psiElement
        // If the element's language has no service, getInstance yields null and the fix changes
        // nothing.
        AddAttributeToAnnotation.getInstance(problemElement)?.let { it(problemElement,attrName,attrValue) }
    }
}
