/*
 * Links one attribute name inside a NamePattern string to the matching entity property, resolved
 * through MetadataUtil.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.annotation.JavaStringLiteralHardReference
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import org.jetbrains.uast.UClass

/**
 * Here index is where the name sits in the pattern text, and + 1 skips the opening quote. For
 * example, index 8 with "name" covers offsets 9 to 13.
 */
class NamePatternAttributeReference(element: PsiElement,
                                    private val myClass: UClass,
                                    field: String,
                                    index: Int) : PsiReferenceBase<PsiElement>(element, TextRange.from(index + 1, field.length)), JavaStringLiteralHardReference {
    /**
     * Surrounding whitespace is dropped only for the lookup.
     */
    val attrName = field.trim { it <= ' '}

    override fun resolve(): PsiElement? {
        return MetadataUtil.getProperty(myClass.javaPsi, attrName) as PsiElement?
    }

    override fun getUnresolvedMessagePattern(): String {
        return "Entity attribute not found"
    }
}
