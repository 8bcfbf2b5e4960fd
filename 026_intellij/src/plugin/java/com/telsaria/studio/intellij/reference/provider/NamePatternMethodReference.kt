/*
 * Links the method name from a NamePattern string to a method of the given class, looked up by
 * name.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.annotation.JavaStringLiteralHardReference
import com.telsaria.studio.intellij.util.findUMethodsByName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import org.jetbrains.uast.UClass

/**
 * The range begins one character after index to pass the opening quote, and it spans the method
 * name.
 */
class NamePatternMethodReference(element: PsiElement,
                                 private val myClass: UClass,
                                 private val methodName: String,
                                 index: Int) :
        PsiReferenceBase<PsiElement>(element, TextRange.from(index + 1, methodName.length)), JavaStringLiteralHardReference {

    override fun resolve(): PsiElement? {
        val methods = myClass.methods
        // When several methods share the name, the first one returned wins. With no match, the
        // reference stays unresolved and reports the message below.
        val findUMethodsByName = myClass.findUMethodsByName(methodName)

        if (findUMethodsByName.isNotEmpty()) {
            return findUMethodsByName[0].sourcePsi
        }

        return null
    }

    override fun getUnresolvedMessagePattern(): String {
        return "Method not found"
    }
}
