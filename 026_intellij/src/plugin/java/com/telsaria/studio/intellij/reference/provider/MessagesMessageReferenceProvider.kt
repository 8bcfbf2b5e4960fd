/*
 * Builds references for a message key string by pairing it with a package taken from the first
 * argument of the enclosing call. Both values go to the inherited createReferencesForPackKeyPair.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.NamingUtil
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UCallExpressionEx
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UastUtils

class MessagesMessageReferenceProvider : SUastReferenceProvider() {

    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        val bundleValue = UastUtils.evaluateString(uExpression) ?: return PsiReference.EMPTY_ARRAY

        val uCallExpressionEx = uExpression.uastParent as? UCallExpressionEx

        // Parameter 0 may evaluate to a package string or to a class type, which NamingUtil
        // reduces to its package. Any other value, or no enclosing call, yields no references.
        var packagePath = when (val packagePartValue = uCallExpressionEx
                ?.getArgumentForParameter(0)
                ?.evaluate()) {

            is String -> packagePartValue
            is PsiClassType -> NamingUtil.getPackageName(packagePartValue.canonicalText)
            else -> null
        } ?: return PsiReference.EMPTY_ARRAY

        return createReferencesForPackKeyPair(host, packagePath, bundleValue)
    }
}
