/*
 * Resolves a literal's string value as a message key in the message bundle of the package that
 * holds the literal's source file. No references are returned if the value is null or empty, if
 * the file, directory or package cannot be found, or if MessageUtils rejects the key. Otherwise,
 * the key is parsed and passed, with the package name, to createReferencesForPackKeyPair.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.util.message.MessageUtils
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.UastInjectionHostReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getContainingUFile
import org.jetbrains.uast.getSourcePsiElement

class BeanValidationMessageReferenceProvider : UastInjectionHostReferenceProvider() {
    override fun getReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        // Evaluating the string covers constants and concatenations as well as plain literals.
        if (uExpression.evaluateString().isNullOrEmpty()) return emptyArray()

        val messageKey = uExpression.evaluateString()!!

        val resourceModule = MessageUtils(host.project)

        val file = uExpression.getContainingUFile().getSourcePsiElement() as? PsiFile ?: return emptyArray()
        val directory = file.containingDirectory ?: return emptyArray()
        val psiPackage = javaDirectoryService.getPackage(directory) ?: return emptyArray()
        // Key validity is checked only after the package lookup, and either failure yields no
        // references.
        if (!resourceModule.isMessageKeyValid(messageKey))
            return PsiReference.EMPTY_ARRAY

        // Only the key part of the parsed result is used below, while the bundle package stays the
        // file's own package.
        val parsedKey = resourceModule.parseMessage(messageKey, psiPackage, file)
        val bundlePackage = psiPackage.qualifiedName
        val pack = parsedKey.key
        return host.createReferencesForPackKeyPair(bundlePackage, pack, messageKey)
    }
}
