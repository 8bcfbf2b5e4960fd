/*
 * Offers completion for a component path typed into a plain text field by reusing the screen
 * element reference provider. The typed text is placed inside a synthetic ScreenComponentAccess
 * annotation as its modify value, and the string literal becomes the injection host for that
 * provider. References under the caret turn their variants into lookup elements that hold the
 * whole path, so choosing one replaces the full field text.
 */
package com.telsaria.studio.intellij.ui.role.screen

import com.telsaria.studio.intellij.reference.provider.role.URoleScreenElementAccessReferenceProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.util.ProcessingContext
import com.intellij.util.TextFieldCompletionProvider
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.ULiteralExpression
import org.jetbrains.uast.toUElement

internal class ComponentPathCompletionProvider(project: Project, val screenId: String) : TextFieldCompletionProvider() {
    val provider = URoleScreenElementAccessReferenceProvider()
    val elementFactory: PsiElementFactory = JavaPsiFacade.getElementFactory(project)

    override fun addCompletionVariants(text: String, offset: Int, prefix: String, result: CompletionResultSet) {
        // The screen id and the text are inserted as they are, so the literal's content matches
        // the field text character for character.
        val annotation = elementFactory.createAnnotationFromText("""
            @com.telsaria.cuba.security.app.role.annotation.ScreenComponentAccess(screenId = "$screenId", modify = "$text")
        """.trimIndent(), null)
        val uAnnotation = annotation.toUElement(UAnnotation::class.java) ?: return
        val modifyAttr = uAnnotation.findAttributeValue("modify") as? ULiteralExpression ?: return
        val host = modifyAttr.sourcePsi as? PsiLanguageInjectionHost ?: return
        val references = provider.getReferencesForInjectionHost(
            modifyAttr as UExpression,
            host,
            ProcessingContext()
        )
        references.forEach { reference ->
            if (reference.rangeInElement.shiftLeft(1).containsOffset(offset)) {
                reference.variants.forEach { variant ->
                    if (variant is LookupElementBuilder) {
                        val obj = variant.psiElement ?: variant.`object`
                        // The text before the reference is kept: for "panel.bu" the reference
                        // starts at literal offset 7, so substring(0, 6) gives "panel." and a
                        // variant "button" gives "panel.button".
                        val lookupString = text.substring(0, reference.rangeInElement.startOffset - 1) + variant.lookupString
                        // The new element keeps the variant's PSI element or object and its insert
                        // handler. The double bang throws if both are null.
                        val builder = LookupElementBuilder.create(obj!!, lookupString)
                            .withInsertHandler(variant.insertHandler)

                        result.addElement(builder)
                    }
                    else {
                        // Other variants are turned into text by the string template and appended
                        // to the same prefix.
                        val lookupString = text.substring(0, reference.rangeInElement.startOffset - 1) + variant
                        result.addElement(LookupElementBuilder.create(lookupString))
                    }
                }
            }
        }

    }
}
