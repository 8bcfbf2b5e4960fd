/*
 * Links the view name in a RequiredView annotation to an entity view. The entity is taken from the
 * type of the annotated variable, or failing that from the return type of the enclosing method. An
 * EntityViewReference is built only when that type resolves to a class MetadataUtil treats as an
 * entity.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.reference.EntityViewReference
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.UastInjectionHostReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getContainingUMethod
import org.jetbrains.uast.getContainingUVariable

class RequiredViewReferenceProvider : UastInjectionHostReferenceProvider() {
    override fun getReferencesForInjectionHost(uExpression: UExpression,
                                               host: PsiLanguageInjectionHost,
                                               context: ProcessingContext): Array<PsiReference> {

        // Null or blank strings produce no reference.
        uExpression.evaluateString()?.takeIf { it.isNotBlank() }?.let { viewName ->
            val uMethod = uExpression.getContainingUMethod()
            val uField = uExpression.getContainingUVariable()

            // A containing variable is checked first, so its declared type wins over any enclosing
            // method's return type; only class types are resolved, other types give null.
            val ownerClass =
                    if (uField != null) {
                        (uField.type as? PsiClassType)?.resolve()
                    } else if (uMethod != null) {
                        (uMethod.returnTypeReference?.type as? PsiClassType)?.resolve()
                    } else {
                        // Outside both a variable and a method there is no owner to look up.
                        return PsiReference.EMPTY_ARRAY
                    }

            if (MetadataUtil.isEntity(ownerClass)) {
                return arrayOf(EntityViewReference(ownerClass, viewName, host, false))
            }
        }
        return PsiReference.EMPTY_ARRAY
    }

    companion object {
        val pattern: UExpressionPattern<*, *> =
                injectionHostUExpression()
                .annotationParam("com.telsaria.cuba.core.global.validation.RequiredView", "value")
    }
}
