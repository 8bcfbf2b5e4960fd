/*
 * Links the string value of a `CompositeDescriptor` annotation to the composite descriptor file
 * that `UiControllerUtils` finds for the annotated class. It yields at most one file reference,
 * built from that file's path and covering the text between the host's quotes.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.screen.UiControllerUtils
import com.telsaria.studio.intellij.reference.FileOrPackageReference
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.intellij.openapi.util.TextRange
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.getContainingUClass

class CompositeDescriptorReferenceProvider : SUastReferenceProvider() {
    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        // Only classes carrying `CompositeDescriptor` go further. For any other class, or when
        // there is no containing class, the result comes from `noReference()`.
        val clazz = uExpression.getContainingUClass()
                ?.takeIf { it.findAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor") != null } ?: noReference()

        // Returns an empty array when no descriptor file is found for the class.
        val file = UiControllerUtils.findCompositeDescriptor(clazz.javaPsi) ?: return arrayOf()
        // The range starts at 1 and ends one before the host's length, leaving out the quotes. For example, a host of
        // length 12 gives the range 1 to 11.
        return arrayOf(FileOrPackageReference(file.virtualFile.path, null, TextRange(1, host.textRange.length - 1), host, false))
    }

    companion object {
        /**
         * Matches the string passed as the `value` parameter of `CompositeDescriptor`.
         */
        val pattern: UExpressionPattern<UExpression, *> = UastPatterns.injectionHostUExpression()
                .annotationParam("com.telsaria.cuba.web.gui.components.CompositeDescriptor", "value")
    }
}
