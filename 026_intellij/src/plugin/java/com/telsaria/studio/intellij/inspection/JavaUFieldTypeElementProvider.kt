/*
 * Gives the Java view of a UField's type: the PsiField's type element (null for any other source)
 * and a class type rendered as its presentable text.
 */
package com.telsaria.studio.intellij.inspection

import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import org.jetbrains.uast.UField

@Suppress("UnstableApiUsage")
class JavaUFieldTypeElementProvider : UFieldTypeElementProvider {
    override fun getTypeElement(field: UField) =
        (field.sourcePsi as? PsiField)?.typeElement

    override fun renderType(context: PsiElement?, rightType: PsiClassType) = rightType.presentableText
}
