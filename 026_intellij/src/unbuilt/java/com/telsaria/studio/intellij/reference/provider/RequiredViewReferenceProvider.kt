/*
 * Links the view name in a RequiredView annotation to a view of the entity that the annotated
 * element works with. The entity class is taken from the type of an enclosing variable or, failing
 * that, from the return type of the enclosing method. A single EntityViewReference is built only
 * when that class is an entity.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.reference.EntityViewReference
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UastUtils

class RequiredViewReferenceProvider : SUastReferenceProvider() {

    companion object {
        val pattern =
                UastPatterns.injectionHostUExpression()
                            .annotationParam("com.telsaria.cuba.core.global.validation.RequiredView", "value")!!
    }

    override fun doGetReferencesForInjectionHost(uExpression: UExpression,
                                                 host: PsiLanguageInjectionHost,
                                                 context: ProcessingContext): Array<PsiReference> {

        // Blank or non-constant names give no references.
        val viewName = UastUtils.evaluateString(uExpression)?.takeIf { it.isNotBlank() } ?:
                return PsiReference.EMPTY_ARRAY

        val uMethod = UastUtils.getContainingUMethod(uExpression)
        val uVariable = UastUtils.getContainingUVariable(uExpression)

        // An enclosing variable, such as an annotated parameter, takes precedence over the method.
        // A type that is not a class type, or that does not resolve, leaves psiClass null.
        val psiClass = when {
            uVariable != null -> {
                (uVariable.type as? PsiClassType)?.resolve()
            }
            uMethod != null -> {
                (uMethod.returnTypeReference?.type as? PsiClassType)?.resolve()
            }
            else -> return PsiReference.EMPTY_ARRAY
        }

        // The entity check on psiClass decides between a single view reference and none.
        return if (MetadataUtil.isEntity(psiClass)) arrayOf(EntityViewReference(psiClass, viewName, (host as PsiElement), false))
               else PsiReference.EMPTY_ARRAY
    }
}
