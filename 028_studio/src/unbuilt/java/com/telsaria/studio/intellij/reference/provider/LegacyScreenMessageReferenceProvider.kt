/*
 * Resolves a constant string key in a legacy screen controller against the message pack that its
 * screen descriptor declares. The key, the enclosing class, the descriptor from
 * WindowDescriptorService and the root tag's messagesPack attribute are looked up in that order.
 * If any step yields nothing, the result is an empty array.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.UastInjectionHostReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getContainingUClass

class LegacyScreenMessageReferenceProvider : UastInjectionHostReferenceProvider() {
    override fun getReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        val key = uExpression.evaluateString() ?: return PsiReference.EMPTY_ARRAY
        val containerClass = uExpression.getContainingUClass()?.javaPsi ?: return PsiReference.EMPTY_ARRAY
        val descriptor = WindowDescriptorService.getInstance(host.project).findDescriptor(containerClass) ?: return PsiReference.EMPTY_ARRAY

        // A descriptor without a root tag is treated the same as one lacking the attribute.
        val pack = descriptor.rootTag?.getAttributeValue("messagesPack") ?: return PsiReference.EMPTY_ARRAY
        return host.createReferencesForPackKeyPair(pack, key)
    }
}
