/*
 * Java quick fix that replaces a field's declared type element with one built from the stored
 * PsiClassType. It then shortens class references in the field, so fully qualified names become
 * short names with imports.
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

class JavaChangeFieldTypeFix(val type: PsiClassType, typeString: String) : ChangeFieldTypeFix(typeString) {
    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val element = createTypeElement(type, project)
        // The new type element is built before the field lookup and is simply dropped when the
        // problem element is not inside a field. A field without a type element is also left
        // unchanged.
        val field = PsiTreeUtil.getParentOfType(descriptor.psiElement, PsiField::class.java) ?: return
        val typeElement = field.typeElement ?: return

        typeElement.replace(element)
        // The factory-built element carries the qualified type name, so shortening runs over the
        // whole field afterwards.
        JavaCodeStyleManager.getInstance(project).shortenClassReferences(field)
    }

    private fun createTypeElement(psiType: PsiType, project: Project): PsiTypeElement {
        val factory = JavaPsiFacade.getInstance(project).elementFactory
        return factory.createTypeElement(psiType)
    }
}
