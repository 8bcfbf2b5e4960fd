/*
 * Quick fix that hands the flagged element to whatever ChangeMethodToOpen service exists for its
 * language; the displayed name doubles as the family name.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.intellij.CubaResourceBundle
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.Nls

class ChangeMethodToOpenFix: LocalQuickFix {

    @Nls
    override fun getName(): String {
        return CubaResourceBundle.message("cuba.inspection.changeMethodToOpen")
    }

    @Nls
    override fun getFamilyName(): String {
        return name
    }

    override fun applyFix(project: Project, problemDescriptor: ProblemDescriptor) {
        val psiElement = problemDescriptor.psiElement
        val fixService = ChangeMethodToOpen.getInstance(psiElement)
        // If no service is found for the element, the fix does nothing.
        fixService?.applyFix(psiElement)
    }

}
