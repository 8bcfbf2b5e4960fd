/*
 * A quick fix that passes the flagged element to the log-transform service for its language, along
 * with the logger field name and the isOut flag.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.intellij.CubaResourceBundle
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project

class TransformToLogFix(
    private val loggerFieldName: String,
    private val isOut: Boolean
) : LocalQuickFix {

    override fun getName(): String = CubaResourceBundle.message("cuba.fixes.transformStatementToLoggerCallMethod")

    /**
     * The family name reuses the display name, so every instance groups under one label.
     */
    override fun getFamilyName(): String = name

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val psiElement = descriptor.psiElement

        // The !! expects the descriptor to still hold an element; if no service exists for its
        // language, nothing happens.
        TransformToLogLanguageService.getInstance(psiElement!!)?.invoke(psiElement, loggerFieldName, isOut)
    }
}
