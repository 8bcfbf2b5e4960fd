/*
 * Resolves the string key passed to a message lookup call into references within the message pack
 * named by the call's first argument, using the shared createReferencesForPackKeyPair helper.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.NamingUtil
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.UastInjectionHostReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UCallExpressionEx
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString

class MessagesMessageReferenceProvider : UastInjectionHostReferenceProvider() {
    override fun getReferencesForInjectionHost(uExpression: UExpression,
                                               host: PsiLanguageInjectionHost,
                                               context: ProcessingContext): Array<PsiReference> {
        uExpression.evaluateString()?.let { rawKey ->
            val uParameter = (uExpression.uastParent as? UCallExpressionEx)?.getArgumentForParameter(0)
            val messagePack = when (val messagePackParameterValue = uParameter?.evaluate()) {
                is String -> messagePackParameterValue
                is PsiClassType -> NamingUtil.getPackageName(messagePackParameterValue.canonicalText)
                else -> null
            }
            return if (messagePack != null) {
                host.createReferencesForPackKeyPair(messagePack, rawKey)
            } else PsiReference.EMPTY_ARRAY
        }
        return PsiReference.EMPTY_ARRAY
    }
}
