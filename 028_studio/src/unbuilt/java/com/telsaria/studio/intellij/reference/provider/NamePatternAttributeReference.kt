/*
 * Reference from one attribute name in a name pattern to the entity property of that name,
 * resolved through MetadataUtil on the class's Java PSI.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.annotation.JavaStringLiteralHardReference
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import org.jetbrains.uast.UClass

class NamePatternAttributeReference(
        element: PsiElement,
        private val myClass: UClass,
        field: String,
        index: Int
) : PsiReferenceBase<PsiElement>(element, TextRange.from(index + 1, field.length)), JavaStringLiteralHardReference {

    /**
     * Trims whitespace and control characters, so " code" resolves as "code"; the text range still
     * spans the untrimmed field.
     */
    val attrName = field.trim({ c -> c <= ' '})

    override fun resolve(): PsiElement? {
        return MetadataUtil.getProperty(myClass.javaPsi, attrName)
    }

    override fun getUnresolvedMessagePattern(): String {
        return "Entity attribute not found"
    }
}
