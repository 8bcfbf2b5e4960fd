/*
 * A quick fix that removes one annotation attribute. Its label comes from the resource bundle,
 * filled with the attribute name and value. Applying it delegates to the RemoveAttributeAnnotation
 * returned for the problem element.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.intellij.CubaResourceBundle
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project

class RemoveAttributeAnnotationFix(
        private val attrName: String,
        private val attrValue: String
) : LocalQuickFix {

    override fun getName(): String {
        return CubaResourceBundle.message("cuba.inspections.removeAnnotationAttribute", attrName, attrValue)
    }

    override fun getFamilyName(): String {
        // The family name equals the display name, so each name and value pair forms its own
        // family.
        return getName()
    }

    override fun applyFix(project: Project, problemDescriptor: ProblemDescriptor) {
        val psiElement = problemDescriptor.psiElement ?: return
        // Nothing happens when the descriptor has no element or no implementation is returned.
        RemoveAttributeAnnotation.getInstance(psiElement)?.invoke(psiElement, attrName)
    }
}
