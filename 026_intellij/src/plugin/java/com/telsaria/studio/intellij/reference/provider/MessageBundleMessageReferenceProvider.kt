/*
 * Links a message key string to the pack named by the package of the directory holding the current
 * source file, so the key is looked up in the bundle beside the code. A non-constant key, a file
 * with no directory, or a directory outside any package yields an empty array.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getContainingUFile
import org.jetbrains.uast.sourcePsiElement

class MessageBundleMessageReferenceProvider : SUastReferenceProvider() {
    override fun doGetReferencesForInjectionHost(uExpression: UExpression,
                                                 host: PsiLanguageInjectionHost,
                                                 context: ProcessingContext): Array<PsiReference> {
        val key = uExpression.evaluateString() ?: return PsiReference.EMPTY_ARRAY

        // The safe cast covers a UFile whose source element is not a PsiFile.
        val packPsiDir = (uExpression.getContainingUFile().sourcePsiElement as? PsiFile)
                ?.containingDirectory
                ?: return PsiReference.EMPTY_ARRAY

        val messagePack = javaDirectoryService.getPackage(packPsiDir)?.qualifiedName
                ?: return PsiReference.EMPTY_ARRAY

        return createReferencesForPackKeyPair(host, messagePack, key)
    }
}
