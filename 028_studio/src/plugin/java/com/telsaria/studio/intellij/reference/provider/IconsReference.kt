/*
 * Resolves an icon name string to the enum constant of containingClass whose name matches it.
 * resolve takes the constants from MetadataUtil and reads the compile-time value of a FONT_FAMILY
 * constant if one exists. It then compares each constant name against the evaluated string, with
 * the family prefix when present. The text range starts at offset 1 and spans length characters.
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
import java.util.Optional

class IconsReference(
        private val uExpression: UExpression,
        host: PsiElement,
        private val containingClass: PsiClass,
        length: Int
) : PsiReferenceBase<PsiElement>(host, TextRange.from(1, length), false) {

    override fun resolve(): PsiElement? {
        val enumConstants = MetadataUtil.getEnumConstants(containingClass)

        // For example, if FONT_FAMILY evaluates to Fam, constant SAVE matches only the string
        // Fam:SAVE.
        val fontFamilyField: Optional<String> = enumConstants.stream()
            .filter { field -> field.name == "FONT_FAMILY" }.findFirst()
            .map { p -> p.toUElement() as JavaUField? }
            .map { f -> f!!.javaPsi.computeConstantValue() }
            .map { v -> v.toString() }

        val stringValue = uExpression.evaluate() as String

        for (field in enumConstants) {
            // Icon names are prefixed with the font family when the class declares one
            val fullName: String = if (fontFamilyField.isPresent) {
                fontFamilyField.get() + ":" + field.name
            } else {
                field.name
            }

            if (fullName == stringValue) {
                return field
            }
        }

        // No constant matched the string, so the reference stays unresolved.
        return null
    }
}
