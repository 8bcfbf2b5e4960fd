/*
 * Gives the string value of a CompositeDescriptor annotation a reference to an XML element in that
 * class's composite descriptor file. The companion pattern selects the annotation's value
 * argument. The provider then checks that the containing class has the annotation, evaluates the
 * string, and passes the descriptor file and the string to CompositeInnerComponentReference, which
 * resolves them by tag id.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.screen.UiControllerUtils
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getContainingUClass

class CompositeInnerComponentReferenceProvider : SUastReferenceProvider() {
    companion object {
        /**
         * Matches injection-host expressions given as the value parameter of the
         * CompositeDescriptor annotation.
         */
        val pattern: UExpressionPattern<*, *> =
                UastPatterns.injectionHostUExpression()
                        .annotationParam("com.telsaria.cuba.web.gui.components.CompositeDescriptor", "value")
    }

    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost,
            context: ProcessingContext): Array<PsiReference> {
        val uClass = uExpression.getContainingUClass()
        if (uClass != null && uClass.findAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor") !== null) {
            // A value that does not evaluate to a constant string gets no reference.
            val strValue = uExpression.evaluateString() ?: return PsiReference.EMPTY_ARRAY
            val compositeDescriptorXml = UiControllerUtils.findCompositeDescriptor(uClass.javaPsi)
            if (compositeDescriptorXml != null) {
                return arrayOf(CompositeInnerComponentReference(host, compositeDescriptorXml, strValue))
            }
            // Reached when no descriptor file is found for the annotated class.
            noReference()
        } else {
            noReference()
        }
    }
}
