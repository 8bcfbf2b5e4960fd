package com.telsaria.studio.intellij.reference.provider.screen

import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.action.creation.template.cuba.CreateScreenDescriptorActionHandler
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString

/**
 * The fix of an unresolved screen descriptor reference: creates the descriptor of the reference's
 * controller at the path written in the annotation.
 */
class ScreenDescriptorNotFoundQuickFix(
        private val reference: UiDescriptorReference,
        private val uExpression: UExpression) : LocalQuickFix {

    override fun getFamilyName(): String = CubaResourceBundle.message("cuba.inspections.screenControllerDescriptor.title")

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // Does nothing when the value is blank or does not evaluate to a string.
        uExpression.evaluateString()?.takeIf { it.isNotBlank() }?.also {
            CreateScreenDescriptorActionHandler.createScreenDescriptor(reference.controllerClass, it)
        }
    }
}
