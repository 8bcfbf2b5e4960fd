/*
 * Marks references to inner components inside a composite component's class with a gutter icon
 * that navigates to the descriptor XML tag declaring that id. The class is matched through
 * CompositeLoader, and collectReferencesToInnerComponents groups the references by id. The
 * descriptor is then walked recursively, and each tag that has an id attribute is looked up in
 * that map.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite.uast

import com.telsaria.studio.backend.composite.CompositeLoader
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.AbstractCompositeComponentLineMarkerProvider
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.collectReferencesToInnerComponents
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.navigation.NavigationGutterIconBuilder
import com.intellij.icons.AllIcons
import com.intellij.psi.PsiElement
import com.intellij.psi.XmlRecursiveElementVisitor
import com.intellij.psi.xml.XmlTag
import org.jetbrains.uast.UClass

class InnerComponentsForCompositeComponentLineMarkerProvider : AbstractCompositeComponentLineMarkerProvider() {
    override fun collectMarkersForClass(uElement: UClass, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        // No annotation or inheritance check comes before this lookup; a class without a composite
        // component simply gets no markers.
        CompositeLoader.getInstance(uElement.javaPsi.project)
                .findFirstCompositeComponentByClass(uElement.javaPsi)
                ?.let { compositeComponent ->
                    val idRefs = collectReferencesToInnerComponents(compositeComponent)
                    // If there is no descriptor, no markers are created, even when references were
                    // collected.
                    compositeComponent.componentDescriptor?.accept(object : XmlRecursiveElementVisitor() {
                        // links each reference in the class to the descriptor tag with the same id
                        override fun visitXmlTag(tag: XmlTag) {
                            // Calling super first visits the child tags before this tag is
                            // handled, so nested tags are reached as well.
                            super.visitXmlTag(tag)
                            // Tags without an id attribute produce no markers.
                            val id = tag.getAttributeValue("id") ?: return
                            // Each reference gets its own marker, so an id referenced twice in the
                            // class yields two markers pointing at this tag; if two tags share an
                            // id, each reference gets a marker for both.
                            idRefs[id]?.forEach { reference ->
                                result.add(NavigationGutterIconBuilder.create(AllIcons.Gutter.ImplementedMethod)
                                        .setTarget(tag)
                                        .createLineMarkerInfo(reference))
                            }
                        }
                    })
                }
    }
}
