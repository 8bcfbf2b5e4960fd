/*
 * Links a message key string in a legacy screen controller to the message pack declared by that
 * screen's XML descriptor. The key comes from the literal, and the descriptor comes from a
 * WindowDescriptorService lookup of the enclosing class. The pack is the root tag's messagesPack
 * attribute. If any of these steps yields null, no references are returned.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getContainingUClass

class LegacyScreenMessageReferenceProvider : SUastReferenceProvider() {
    override fun doGetReferencesForInjectionHost(uExpression: UExpression,
                                                 host: PsiLanguageInjectionHost,
                                                 context: ProcessingContext): Array<PsiReference> {
        val key = uExpression.evaluateString() ?: return PsiReference.EMPTY_ARRAY

        val javaClass = uExpression.getContainingUClass()?.javaPsi ?: return PsiReference.EMPTY_ARRAY

        val xmlDescriptor = WindowDescriptorService.getInstance(host.project).findDescriptor(javaClass)
        val messagesPack = xmlDescriptor?.rootTag?.getAttributeValue("messagesPack") ?: return PsiReference.EMPTY_ARRAY

        // Produces one reference per pack directory in the host's module.
        return createReferencesForPackKeyPair(host, messagesPack, key)
    }
}
