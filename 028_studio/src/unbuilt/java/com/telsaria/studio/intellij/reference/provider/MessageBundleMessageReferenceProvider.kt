/*
 * Resolves a constant string key against the messages of the package that holds the current file's
 * directory. The key is evaluated first. Then the source PsiFile, its directory and that
 * directory's package are looked up, and a null anywhere along this chain yields an empty array.
 */
package com.telsaria.studio.intellij.reference.provider

import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.UastInjectionHostReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getContainingUFile
import org.jetbrains.uast.sourcePsiElement

/**
 * Provides references to messages of the package that contains the current file.
 */
class MessageBundleMessageReferenceProvider : UastInjectionHostReferenceProvider() {
    override fun getReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        // Expressions that evaluateString cannot reduce to a string give null and so fall through
        // to EMPTY_ARRAY.
        return uExpression.evaluateString()?.let { key ->
            (uExpression.getContainingUFile().sourcePsiElement as? PsiFile)?.containingDirectory?.let {
                (javaDirectoryService.getPackage(it)?.qualifiedName)?.let { packName ->
                    host.createReferencesForPackKeyPair(packName, key)
                }
            }
        } ?: PsiReference.EMPTY_ARRAY
    }
}
