/*
 * A quick fix that replaces an annotation with one named by a fully qualified name, delegating the
 * edit to the annotation replacer for the element's language.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.intellij.CubaResourceBundle
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.Nls

class ReplaceAnnotationFix(
    private val annotationFqn: String,
    private val migrateValueAttr: Boolean
) : LocalQuickFix {

    override fun getName(): @Nls(capitalization = Nls.Capitalization.Sentence) String {
        // The label shows the target annotation name, so the user sees what the annotation will
        // become.
        return CubaResourceBundle.message("cuba.inspections.replaceAnnotation", annotationFqn)
    }

    override fun applyFix(project: Project, problemDescriptor: ProblemDescriptor) {
        val problemElement = problemDescriptor.psiElement
        // The whole descriptor is passed rather than the element, and migrateValueAttr tells the
        // replacer whether to carry the value attribute over.
        AnnotationReplacer.getInstance(problemElement!!)?.replace(problemDescriptor, annotationFqn, migrateValueAttr)
    }

    override fun getFamilyName(): @Nls(capitalization = Nls.Capitalization.Sentence) String {
        return name
    }
}
