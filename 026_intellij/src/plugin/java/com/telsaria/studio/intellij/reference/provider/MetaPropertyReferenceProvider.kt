/*
 * Supplies one attribute reference for the string in the related parameter of a MetaProperty
 * annotation, and exposes its matching pattern for registration. A reference is made only when the
 * enclosing class is an entity and the string is neither blank nor non-constant.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UastUtils

class MetaPropertyReferenceProvider : SUastReferenceProvider() {

    companion object {
        val pattern =
                UastPatterns.injectionHostUExpression()
                            .annotationParam("com.telsaria.chile.core.annotations.MetaProperty", "related")!!
    }

    override fun doGetReferencesForInjectionHost(uExpression: UExpression,
                                                 host: PsiLanguageInjectionHost,
                                                 context: ProcessingContext): Array<PsiReference> {
        // An enclosing class that is not an entity becomes null, so no reference is made.
        val uClass = UastUtils.getContainingUClass(uExpression)
                             ?.takeIf { MetadataUtil.isEntity(it.javaPsi) }

        val attrName = UastUtils.evaluateString(uExpression)

        if (uClass == null || attrName.isNullOrBlank()) {
            return PsiReference.EMPTY_ARRAY
        }

        // Index 0 places the range at offset 1 of the host and spans the whole string.
        val pair = MetaPropertyAttributeReference((host as PsiElement), uClass, attrName, 0)
        return arrayOf(pair)
    }
}
