/*
 * Links an id attribute value in a composite components descriptor XML to the code expressions
 * that refer to that id. Each composite component found for the enclosing tag supplies its
 * expressions grouped by id string, and every expression filed under this attribute's value is
 * wrapped as a CompositeReference from the attribute value to that expression.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.composite.CompositeLoader
import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.util.XmlHelper
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.collectReferencesToInnerComponents
import com.intellij.openapi.project.DumbService
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiExpression
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlFile
import com.intellij.util.ProcessingContext
import one.util.streamex.StreamEx
import java.util.stream.Stream

class CompositeComponentIdReferenceProvider : PsiReferenceProvider() {

    override fun getReferencesByElement(element: PsiElement, processingContext: ProcessingContext): Array<PsiReference> {
        // Only XML attribute values inside composite descriptors are handled, and nothing is
        // produced in dumb mode, while the IDE is still building its indexes.
        if (element is XmlAttributeValue && CubaWindows.isCompositeComponentsDescriptor(element)
                && !DumbService.isDumb(element.project)) {
            val project = element.project
            val compositeLoader = CompositeLoader.getInstance(project)
            val compositeTag = XmlHelper.getContainingTag(element)
            if (compositeTag != null) {
                val xmlFile = compositeTag.containingFile as XmlFile
                // The lookup may return several components for one tag, and matches from all of
                // them are merged into one array.
                val compositeComponents = compositeLoader.findCompositeComponentsByXmlDescriptor(xmlFile, compositeTag)
                if (compositeComponents.isEmpty()) {
                    return PsiReference.EMPTY_ARRAY
                }
                // Example: value "okBtn" with two components whose maps each hold one expression
                // under "okBtn" gives two references. A component with no entry for the value adds
                // nothing.
                return StreamEx.of(compositeComponents)
                        .map { collectReferencesToInnerComponents(it) }
                        .flatMap { map ->
                            map[element.value]?.stream() ?: Stream.empty()
                        }
                        .map { expression: PsiExpression ->
                            CompositeReference(element, expression)
                        }
                        .toList().toTypedArray()
            }
        }
        // Other elements, dumb mode, and values with no containing tag all get an empty array.
        return PsiReference.EMPTY_ARRAY
    }
}
