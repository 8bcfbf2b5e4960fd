/*
 * Puts link markers on Java expressions that refer to inner components of a composite component,
 * each pointing at the descriptor tag with the matching id. Unlike the sibling providers, there is
 * no annotation or inheritance gate, so the lookup runs for every class. The lookup builds a map
 * from id to referencing expressions, and a recursive XML visitor then walks every descriptor tag.
 * Each tag whose id has entries in the map adds one marker per expression.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite.uast

import com.telsaria.studio.backend.composite.CompositeLoader
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.AbstractCompositeComponentLineMarkerProvider
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.Type
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.collectReferencesToInnerComponents
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiExpression
import com.intellij.psi.XmlRecursiveElementVisitor
import com.intellij.psi.xml.XmlTag
import org.jetbrains.uast.UClass

/**
 * Provides line gutter link icons on all references to the inner components of the Component Descriptor.
 * Can be used to navigate from the Java class to the matching tags in the Component Descriptor.
 */
class InnerComponentsForCompositeComponentLineMarkerProvider : AbstractCompositeComponentLineMarkerProvider() {

    override fun collectMarkersForClass(uElement: UClass, result: MutableCollection<LineMarkerInfo<PsiElement>>) {
        // A class with no composite component adds no markers, and neither does one with no
        // references.
        CompositeLoader.getInstance(uElement.javaPsi.project).findFirstCompositeComponentByClass(uElement.javaPsi)?.let { compositeComponent ->
            val fieldToXmlAttr = collectReferencesToInnerComponents(compositeComponent)

            // Without a descriptor file nothing is visited, even when the reference map is not
            // empty.
            compositeComponent.componentDescriptor?.let {
                it.accept(object : XmlRecursiveElementVisitor() {
                    override fun visitXmlTag(tag: XmlTag) {
                        // Tags with no id attribute are skipped. An id missing from the map yields
                        // an empty list. For example, if "okBtn" maps to two expressions, a tag
                        // with id="okBtn" adds two markers. Two tags sharing that id would add
                        // four.
                        tag.getAttributeValue("id")?.let { id ->
                            for (psiExpression in fieldToXmlAttr[id] ?: emptyList<PsiExpression>()) {
                                // The marker is anchored on the Java expression and targets the
                                // XML tag, so navigation goes from code to descriptor.
                                val lineMarkerInfo = SimpleLineMarker.create(psiExpression, tag, Type.LINK.icon, Type.LINK.title)
                                result.add(lineMarkerInfo)
                            }
                        }
                        // This call continues the walk into child tags. Without it, inner
                        // components nested below the first matching level would get no markers.
                        super.visitXmlTag(tag)
                    }
                })
            }
        }
    }
}
