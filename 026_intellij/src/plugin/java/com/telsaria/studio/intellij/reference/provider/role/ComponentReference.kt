/*
 * Resolves a string literal that names a screen component. The screen is found by alias through
 * ScreenSearch, and the component tag is looked up by id in that screen's descriptor. Completion
 * offers the screen's top-level component paths. Both methods repeat the same screen lookup and
 * give nothing when the screen or its descriptor is missing.
 */
package com.telsaria.studio.intellij.reference.provider.role

import com.telsaria.studio.backend.util.XmlInheritanceProcessor
import com.telsaria.studio.intellij.annotation.JavaStringLiteralHardReference
import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner
import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReferenceBase

internal class ComponentReference(
    element: PsiLanguageInjectionHost,
    range: TextRange,
    val componentId: String,
    val screenAlias: String
) :
    PsiReferenceBase<PsiLanguageInjectionHost>(element, range),
    JavaStringLiteralHardReference {
    override fun resolve(): PsiElement? {
        val screen = ScreenSearch.getInstance(project).find(screenAlias)
        val screenFile = screen?.descriptor ?: return null
        val xmlTag = windowDescriptorElementSearch.findReferencedElement(
            componentId,
            InjectableObject.Type.COMPONENT,
            screenFile
        )
        // When the found tag has an ORIGINAL_ITEM entry from XmlInheritanceProcessor, the element
        // stored there is returned instead of the tag; otherwise the tag itself, possibly null, is
        // returned.
        return XmlInheritanceProcessor.ORIGINAL_ITEM.get(xmlTag)?.element ?: xmlTag
    }

    override fun getVariants(): Array<Any> {
        val screen = ScreenSearch.getInstance(project).find(screenAlias) ?: return emptyArray()
        val screenFile = screen.descriptor ?: return emptyArray()
        // only top-level components, nested paths contain a dot
        return GenerateInjectsScanner.getInstance(project).gatherComponents(screenFile).map { it.path }
            .filter { !it.contains('.') }.toTypedArray()
    }

    override fun getUnresolvedMessagePattern() = "Unable to find component"
}
