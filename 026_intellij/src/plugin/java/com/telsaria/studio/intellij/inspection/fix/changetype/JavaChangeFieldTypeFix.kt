/*
 * Java quick fix that swaps a field's declared type for a stored class type. applyFix builds a new
 * type element from that PsiClassType, finds the PsiField enclosing the problem element, replaces
 * its type element, then shortens class references in the field.
 */
package com.telsaria.studio.intellij.inspection.fix.changetype

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiField
import com.intellij.psi.PsiType
import com.intellij.psi.PsiTypeElement
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.psi.util.PsiTreeUtil

/**
 * Fix that changes field type to another
 */
internal class JavaChangeFieldTypeFix(val type: PsiClassType, typeString: String) : ChangeFieldTypeFix(typeString) {

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val element = createTypeElement(type, project)
        // Nothing changes when the problem element is not inside a field or the field has no type
        // element.
        val field = PsiTreeUtil.getParentOfType(descriptor.psiElement, PsiField::class.java) ?: return
        val typeElement = field.typeElement ?: return
        typeElement.replace(element)
        // Shortening the whole field turns qualified names in the new type into short names with
        // imports.
        JavaCodeStyleManager.getInstance(project).shortenClassReferences(field)
    }

    private fun createTypeElement(psiType: PsiType, project: Project): PsiTypeElement {
        val elementFactory = JavaPsiFacade.getInstance(project).elementFactory

        return elementFactory.createTypeElement(psiType)
    }
}
