/*
 * Provides a Java quick fix that turns a constructor call into a UiComponents factory call. When
 * the constructed type directly implements an interface that the project's component library
 * knows, it names that interface instead of the concrete class.
 */
package com.telsaria.studio.intellij.inspection

import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNewExpression
import com.intellij.psi.PsiType
import com.intellij.psi.util.PsiTypesUtil
import com.intellij.psi.util.TypeConversionUtil

class JavaCreationByUiComponentsFix : JavaReplaceCreationByConstructorFix(
    factoryClassFqn = "com.telsaria.cuba.gui.UiComponents",
    factoryFieldName = "uiComponents",
    familyName = CubaResourceBundle.message("cuba.inspections.createGuiComponentByConstructorFix")
), CreationByUiComponentsFix {
    override fun getComponentToCreate(psiElement: PsiElement, project: Project): String? {
        val componentLibrary = ComponentLibrary.getInstance(project)
        val returnType = (psiElement as PsiNewExpression).type
        // Prefer the UI component interface implemented by the constructed type
        val componentType: PsiType? = returnType?.superTypes?.find {
            // Only direct supertypes are checked, and a supertype counts only if it resolves to a
            // PsiClass that is an interface and a library component. The first match in supertype
            // order wins.
            val cl = PsiTypesUtil.getPsiClass(it)
            cl != null && cl.isInterface && componentLibrary.isComponent(cl)
        }
        // Erasure drops type arguments so that the text can be followed by .class. If no interface
        // matched, the parent's erased constructed type is used.
        return componentType?.let { TypeConversionUtil.erasure(it) }?.canonicalText ?: super.getComponentToCreate(psiElement, project)
    }
}
