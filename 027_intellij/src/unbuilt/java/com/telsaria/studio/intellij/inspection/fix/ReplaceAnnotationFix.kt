/*
 * A quick fix that replaces an annotation with the one named by annotationFqn. Its label is built
 * from that name, and applying it hands the descriptor to the AnnotationReplacer returned for the
 * problem element.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.intellij.CubaResourceBundle
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project

class ReplaceAnnotationFix(
        private val annotationFqn: String,
        private val migrateValueAttr: Boolean
) : LocalQuickFix {

    override fun getName(): String {
        return CubaResourceBundle.message("cuba.inspections.replaceAnnotation", annotationFqn)
    }

    override fun getFamilyName(): String {
        return getName()
    }

    override fun applyFix(project: Project, problemDescriptor: ProblemDescriptor) {
        // When getInstance returns null, the code is left unchanged.
        AnnotationReplacer.getInstance(problemDescriptor.psiElement)
                ?.replace(problemDescriptor, annotationFqn, migrateValueAttr)
    }
}
