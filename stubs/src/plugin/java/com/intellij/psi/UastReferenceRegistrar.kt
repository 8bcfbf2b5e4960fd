// Stand-in for IntelliJ's UAST reference providers (com.intellij.psi UastReferenceProvider,
// UastInjectionHostReferenceProvider, registerUastReferenceProvider; not in kotlin-compiler): a
// provider registered for a UAST pattern becomes a core reference provider on the language-injection
// hosts (string literals) whose UAST node (toUElement) the pattern accepts.
package com.intellij.psi

import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PlatformPatterns
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.toUElement

abstract class UastReferenceProvider {
    abstract fun getReferencesByElement(element: UElement, context: ProcessingContext): Array<PsiReference>
}

abstract class UastInjectionHostReferenceProvider : UastReferenceProvider() {

    abstract fun getReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost,
                                               context: ProcessingContext): Array<PsiReference>

    final override fun getReferencesByElement(element: UElement, context: ProcessingContext): Array<PsiReference> {
        val expression = element as? UExpression ?: return PsiReference.EMPTY_ARRAY
        val host = expression.sourcePsi as? PsiLanguageInjectionHost ?: return PsiReference.EMPTY_ARRAY
        return getReferencesForInjectionHost(expression, host, context)
    }
}

fun PsiReferenceRegistrar.registerUastReferenceProvider(pattern: ElementPattern<out UElement>,
                                                        provider: UastReferenceProvider,
                                                        priority: Double = PsiReferenceRegistrar.DEFAULT_PRIORITY) {
    // Only language-injection hosts reach the provider here, unlike IntelliJ, where a provider can
    // match any PSI element whose UAST node the pattern accepts, such as a call.
    registerReferenceProvider(PlatformPatterns.psiElement(PsiLanguageInjectionHost::class.java), object : PsiReferenceProvider() {
        override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
            val uElement = element.toUElement() ?: return PsiReference.EMPTY_ARRAY
            if (!pattern.accepts(uElement, context)) return PsiReference.EMPTY_ARRAY
            return provider.getReferencesByElement(uElement, context)
        }
    }, priority)
}
