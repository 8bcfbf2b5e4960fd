/*
 * Links a constant string in a validation message to its message key in the message pack of the
 * source file's package. The string is evaluated first, then the file's package is found. Only
 * after MessageUtils accepts the text as a valid message key is the key parsed out and handed to
 * createReferencesForPackKeyPair.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.util.message.MessageUtils
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UastUtils
import org.jetbrains.uast.sourcePsiElement

class BeanValidationMessageReferenceProvider : SUastReferenceProvider() {

    override fun doGetReferencesForInjectionHost(
            uExpression: UExpression,
            host: PsiLanguageInjectionHost,
            context: ProcessingContext): Array<PsiReference> {
        val expressionText = UastUtils.evaluateString(uExpression)
        // Text that can't be evaluated to a constant, or that is empty, gives no references.
        if (expressionText.isNullOrEmpty()) return PsiReference.EMPTY_ARRAY

        val messageValue = UastUtils.evaluateString(uExpression)

        val messageUtils = MessageUtils(host.project)

        // The package lookup needs a real PsiFile in a directory. A file with no directory or no
        // package gives no references.
        val sourcePsi = UastUtils.getContainingUFile(uExpression).sourcePsiElement as? PsiFile ?: return PsiReference.EMPTY_ARRAY
        val packageName = javaDirectoryService.getPackage(sourcePsi.containingDirectory ?: return PsiReference.EMPTY_ARRAY)
                ?: return PsiReference.EMPTY_ARRAY
        if(!messageUtils.isMessageKeyValid(messageValue)) return PsiReference.EMPTY_ARRAY
        // The non-null assertion throws if parseMessage returns no key for text that passed the
        // check.
        val messageKey = messageUtils.parseMessage(messageValue, sourcePsi.containingDirectory, sourcePsi).key!!
        return createReferencesForPackKeyPair(host, packageName.qualifiedName, messageKey, messageValue)
    }
}
