/*
 * Links places in a composite component's code that reference inner components to the matching id
 * tags in the component's descriptor XML. It finds the composite component for the class and
 * gathers a map from id strings to referencing expressions. It then walks every tag of the
 * descriptor recursively. For each tag whose id is in the map, each referencing expression gets a
 * LINK marker pointing to that tag. Unlike the class provider, no annotation check comes first.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite.uast

import com.telsaria.studio.backend.composite.CompositeLoader
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.AbstractCompositeComponentLineMarkerProvider
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.Type
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.collectReferencesToInnerComponents
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiJavaToken
import com.intellij.psi.XmlRecursiveElementVisitor
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlTag
import org.jetbrains.uast.UClass

class InnerComponentsForCompositeComponentLineMarkerProvider : AbstractCompositeComponentLineMarkerProvider() {

    override fun collectMarkersForClass(uElement: UClass, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        val compositeComponent = CompositeLoader.getInstance(uElement.javaPsi.project).findFirstCompositeComponentByClass(uElement.javaPsi)
        if (compositeComponent != null) {
            // The map is keyed by the exact id string and holds the expressions that mention it.
            val references = collectReferencesToInnerComponents(compositeComponent)
            val componentDescriptor = compositeComponent.componentDescriptor
            // With no descriptor XML there are no tags to link to, so nothing is added.
            if (componentDescriptor == null) {
                return
            }

            componentDescriptor.accept(object : XmlRecursiveElementVisitor() {
                override fun visitXmlTag(tag: XmlTag) {
                    // link each tag with an id to the literals in code that reference it
                    val attributeValue = tag.getAttributeValue("id")
                    if (attributeValue != null) {
                        // Tags whose id has no reference produce nothing. If two tags share an id,
                        // each one gets markers from the same expressions, so one expression can
                        // carry several markers.
                        val clss = references[attributeValue]
                        if (clss != null) {
                            // Each marker is anchored on a leaf Java token found inside the
                            // expression. mapNotNull drops expressions that contain no such token,
                            // and they get no marker. For example, two expressions referencing
                            // "nameField" give two markers that both point to the same tag.
                            clss.mapNotNull { expr -> PsiTreeUtil.findChildOfType(expr, PsiJavaToken::class.java) }.forEach { psi ->
                                val lineMarkerInfo = SimpleLineMarker.create(psi, tag, Type.LINK.icon, Type.LINK.title)
                                result.add(lineMarkerInfo)
                            }
                        }
                    }
                    // Calling super is what makes the walk descend into child tags. Without it,
                    // ids on nested tags would never be linked.
                    super.visitXmlTag(tag)
                }
            })
        }
    }

}
