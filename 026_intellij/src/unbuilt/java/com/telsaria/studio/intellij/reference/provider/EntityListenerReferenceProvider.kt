/*
 * Provides references for strings in the value of a Listeners annotation, where an entry may be
 * read either as a fully qualified class name or as a bean name. Each string gets the class or
 * package references produced by dividing its dotted name, plus one BeanReference covering the
 * whole string.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.reference.ClassOrPackageByFqnReference
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString

class EntityListenerReferenceProvider : SUastReferenceProvider() {

    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        // Non-constant expressions get no references, and neither do blank strings in the check
        // below.
        val eventListenerName = uExpression.evaluateString() ?: return PsiReference.EMPTY_ARRAY
        if (eventListenerName.isBlank()) {
            return PsiReference.EMPTY_ARRAY
        }

        val classRefs = ClassOrPackageByFqnReference.divideReferences(eventListenerName, host, 1, false)
        val beanRef = BeanReference(host, eventListenerName)

        // The class and package references come first and the bean reference is appended last.
        return classRefs.toTypedArray() + beanRef
    }

    companion object {
        val pattern: UExpressionPattern<UExpression, *> =
                injectionHostUExpression()
                        .annotationParam("com.telsaria.cuba.core.entity.annotation.Listeners", "value")
    }
}
