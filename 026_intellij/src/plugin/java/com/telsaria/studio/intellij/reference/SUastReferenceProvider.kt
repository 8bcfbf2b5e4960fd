/*
 * Base for reference providers that return nothing outside the framework's projects. Subclasses
 * can abort with a shared exception, which the final entry point turns into an empty result.
 */
package com.telsaria.studio.intellij.reference

import com.telsaria.studio.backend.util.CubaConstants
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.UastInjectionHostReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression

abstract class SUastReferenceProvider : UastInjectionHostReferenceProvider() {

    /**
     * A singleton used only for control flow; subclasses throw it through noReference.
     */
    object NoReferenceException : RuntimeException()

    final override fun getReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        if (!CubaConstants.isCubaProject(host)) {
            return PsiReference.EMPTY_ARRAY
        }
        /**
         * Any other exception still propagates to the caller.
         */
        return try {
            doGetReferencesForInjectionHost(uExpression, host, context)
        } catch (e: NoReferenceException) {
            PsiReference.EMPTY_ARRAY
        }
    }

    abstract fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference>
}
