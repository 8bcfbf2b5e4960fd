/*
 * Turns the string value of the Listeners annotation's value parameter into class-or-package
 * references. The companion pattern selects those values. The provider evaluates the string and
 * hands it to ClassOrPackageByFqnReference.divideReferences, which builds the references.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.reference.ClassOrPackageByFqnReference
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.UastInjectionHostReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString

class EntityListenerReferenceProvider : UastInjectionHostReferenceProvider() {

    override fun getReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {

        // A value that does not evaluate to a string, or is blank, yields no references.
        val value = uExpression.evaluateString()
            ?.takeIf { it.isNotBlank() }
            ?: return PsiReference.EMPTY_ARRAY

        // The arguments 1 and false are passed unchanged to divideReferences, whose list becomes
        // the returned array.
        return ClassOrPackageByFqnReference.divideReferences(value, host, 1, false).toTypedArray()
    }

    companion object {
        val pattern: UExpressionPattern<*, *> = UastPatterns.injectionHostUExpression()
                .annotationParam(
                        "com.telsaria.cuba.core.entity.annotation.Listeners",
                        "value"
                )
    }

}
