/*
 * Supplies references for strings in the value parameter of a CompositeDescriptor annotation,
 * linking each to a tag in the XML descriptor file found for the annotated class. The provider
 * first checks that the containing class carries the annotation, then evaluates the string, then
 * looks up the descriptor file through UiControllerUtils. The returned reference searches that
 * file by id only when resolved.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.screen.UiControllerUtils
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getContainingUClass

class CompositeInnerComponentReferenceProvider : SUastReferenceProvider() {

    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        // Only classes annotated with CompositeDescriptor qualify; any other class reaches
        // noReference().
        val containingUClass = uExpression.getContainingUClass()
                ?.takeIf { uClass -> uClass.findAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor") != null }
                ?: noReference()

        // An expression that does not evaluate to a constant string yields an empty array.
        val strValue = uExpression.evaluateString()
                ?: return PsiReference.EMPTY_ARRAY

        val file = UiControllerUtils.findCompositeDescriptor(containingUClass.javaPsi)
                ?: noReference()

        return arrayOf(CompositeInnerComponentReference(host, file, strValue))
    }

    companion object {
        val pattern: UExpressionPattern<UExpression, *> =
                injectionHostUExpression()
                        .annotationParam("com.telsaria.cuba.web.gui.components.CompositeDescriptor", "value")
    }
}
