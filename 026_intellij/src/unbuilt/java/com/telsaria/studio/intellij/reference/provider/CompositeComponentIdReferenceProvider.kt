/*
 * Gives attribute values inside a composite components descriptor references to the matching inner
 * components of each composite component declared by the enclosing tag. Each composite's
 * references are collected as a map keyed by id, and the attribute's value selects the list to
 * use.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.composite.CompositeLoader
import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.util.XmlHelper
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.collectReferencesToInnerComponents
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlFile
import com.intellij.util.ProcessingContext

class CompositeComponentIdReferenceProvider : SPsiReferenceProvider() {

    override fun doGetReferencesByElement(element: PsiElement,
                                          processingContext: ProcessingContext): Array<PsiReference> {
        // Any other element, or a value outside a composite components descriptor, gets no
        // references.
        if (element is XmlAttributeValue && CubaWindows.isCompositeComponentsDescriptor(element)) {
            val compositeLoader = CompositeLoader.getInstance(element.project)
            val containingTag = XmlHelper.getContainingTag(element) ?: return PsiReference.EMPTY_ARRAY

            // Uses the containing tag's file, asserted non-null, to find the composites declared
            // by that tag.
            val compositeComponents = compositeLoader.findCompositeComponentsByXmlDescriptor(containingTag.containingFile!! as XmlFile, containingTag)
            if (compositeComponents.isEmpty()) return PsiReference.EMPTY_ARRAY

            // For example, a value of `nameField` with one matching reference in each of two
            // composites gives two `CompositeReference`s. Composites without that id add nothing.
            val references = compositeComponents
                    .map { collectReferencesToInnerComponents(it) }
                    .flatMap { refs -> refs[element.value] ?: emptyList() }
                    .map { ref -> CompositeReference(element, ref) }

            return references.toTypedArray()
        }

        return PsiReference.EMPTY_ARRAY
    }
}
