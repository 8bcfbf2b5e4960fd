/*
 * Reference from the "#method" part of a name pattern to a method of the entity class, found by
 * name.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.annotation.JavaStringLiteralHardReference
import com.telsaria.studio.intellij.util.findUMethodsByName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import org.jetbrains.uast.UClass

class NamePatternMethodReference(
        element: PsiElement,
        private val myClass: UClass,
        private val methodName: String,
        index: Int
) : PsiReferenceBase<PsiElement>(element, TextRange.from(index + 1, methodName.length)), JavaStringLiteralHardReference {

    override fun resolve(): PsiElement? {
        val methods = myClass.methods
        val foundMethods = myClass.findUMethodsByName(methodName)
        // Overloads are not told apart: the first method with the name wins, and its source PSI is
        // the target.
        return if (foundMethods.isNotEmpty()) foundMethods[0].sourcePsi else null
    }

    override fun getUnresolvedMessagePattern(): String {
        return "Method not found"
    }
}
