/*
 * Links an icon name string to the matching enum constant of an icon class. Resolution reads the
 * constants of the class and takes the value of an optional FONT_FAMILY constant as a prefix. It
 * then compares each constant name, written as family:name when a family exists, against the
 * evaluated expression and returns the first match, or null.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.java.JavaUField
import org.jetbrains.uast.toUElement

class IconsReference(
        private val uExpression: UExpression,
        host: PsiElement,
        private val containingClass: PsiClass,
        length: Int
) : PsiReferenceBase<PsiElement>(host, TextRange.from(1, length), false) {

    override fun resolve(): PsiElement? {
        val classConstants = MetadataUtil.getEnumConstants(containingClass)

        // todo check name
        // a FONT_FAMILY constant, if present, prefixes every icon name as "<family>:<name>"
        val fontFamily = classConstants.firstOrNull { it.name == "FONT_FAMILY" }
                ?.toUElement()
                ?.let { it as JavaUField }
                ?.javaPsi?.computeConstantValue()?.toString()

        // The constant string value of the expression is the name being looked up.
        val evaluate = uExpression.evaluate()!! as String

        for (psiEnumConstant in classConstants) {
            // For example, family f and constant HOME give f:HOME, while without a family the name
            // stays HOME.
            val name = if (fontFamily != null) "$fontFamily:${psiEnumConstant.name}" else psiEnumConstant.name
            if (name == evaluate) {
                return psiEnumConstant
            }
        }
        return null
    }
}
