/*
 * Lets subclasses abort a reference lookup by throwing NoReferenceException, which the final
 * getReferencesForInjectionHost turns into an empty array. Subclasses put their logic in
 * doGetReferencesForInjectionHost.
 */
package com.telsaria.studio.intellij.reference

import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.UastInjectionHostReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression

abstract class SUastReferenceProvider: UastInjectionHostReferenceProvider() {
    /**
     * This is a single shared instance, so each throw reuses the same exception object.
     */
    object NoReferenceException: RuntimeException()

    abstract fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference>

    /**
     * It is final so subclasses cannot bypass the catch.
     */
    final override fun getReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        return try {
            doGetReferencesForInjectionHost(uExpression, host, context)
        }catch (e: NoReferenceException) { PsiReference.EMPTY_ARRAY }
    }
}
