/*
 * Lets the string value of a CompositeDescriptor annotation navigate to the descriptor XML file
 * found for the annotated class. The companion pattern selects the annotation's value argument.
 * The provider confirms that the class has the annotation before it asks UiControllerUtils for the
 * file. The result is a single file reference that uses the file's full virtual path and covers
 * the text between the quotes.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.screen.UiControllerUtils
import com.telsaria.studio.intellij.reference.FileOrPackageReference
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.intellij.openapi.util.TextRange
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.getContainingUClass

class CompositeDescriptorReferenceProvider : SUastReferenceProvider() {
    companion object {
        val pattern: UExpressionPattern<*, *> =
                UastPatterns.injectionHostUExpression()
                        .annotationParam("com.telsaria.cuba.web.gui.components.CompositeDescriptor", "value")
    }

    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost,
                                                 context: ProcessingContext): Array<PsiReference> {
        val uClass: UClass? = uExpression.getContainingUClass()
        if (uClass != null && uClass.findAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor") !== null) {
            // The file is looked up from the annotated class alone, so the annotation's string
            // text plays no part in choosing it.
            val compositeDescriptorXml = UiControllerUtils.findCompositeDescriptor(uClass as PsiClass)
            return if (compositeDescriptorXml != null) {
                // The range leaves out the quotes of the host text, e.g. 1 to 6 for seven
                // characters.
                arrayOf(FileOrPackageReference(compositeDescriptorXml.virtualFile.path,
                    unsubstitutedValue = null,
                    rangeInElement = TextRange(1, host.textRange.length - 1),
                    element = uExpression.sourcePsi,
                    isPackage = false))
            } else {
                // A missing descriptor yields an empty array here instead of a noReference call.
                emptyArray()
            }
        } else {
            // Classes without the annotation get no reference.
            noReference()
        }
    }
}
