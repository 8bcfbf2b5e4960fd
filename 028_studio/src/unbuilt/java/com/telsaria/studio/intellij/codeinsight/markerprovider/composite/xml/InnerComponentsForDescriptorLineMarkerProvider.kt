/*
 * Adds link markers to the id attribute of composite component descriptor tags, pointing at the
 * expressions in each matching composite file that reference that inner component. Tags are
 * filtered, checked against the descriptor rules and project state, then each file's reference map
 * is looked up by the id value.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite.xml

import com.telsaria.studio.backend.composite.CompositeLoader
import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.Type
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.collectReferencesToInnerComponents
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.openapi.project.DumbService
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiExpression
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import one.util.streamex.StreamEx

class InnerComponentsForDescriptorLineMarkerProvider : CubaLineMarkerProvider() {

    override fun doCollectSlowLineMarkers(
        elements: MutableList<PsiElement>,
        result: MutableCollection<LineMarkerInfo<PsiElement>>
    ) {
        // Only XmlTag elements are handled; any other element in the batch is skipped.
        for (tag in elements.asSequence()
            .filterIsInstance<XmlTag>()) {
            collect(tag, result)
        }
    }

    fun collect(xmlTag: XmlTag, result: MutableCollection<LineMarkerInfo<PsiElement>>) {
        // Nothing is collected for non-descriptor tags or while the project is in dumb mode
        // (indexing).
        if (!CubaWindows.isCompositeComponentsDescriptor(xmlTag) || DumbService.isDumb(xmlTag.project)) {
            return
        }
        // A tag without an id attribute gets no marker, since the id is the lookup key.
        val idValue = xmlTag.getAttributeValue("id") ?: return
        val instance = CompositeLoader.getInstance(xmlTag.project)

        val compositeFiles = instance.findCompositeComponentsByXmlDescriptor(xmlTag.containingFile as XmlFile, xmlTag)
        if (compositeFiles.isEmpty()) {
            return
        }

        // One marker is added per composite file whose map has a non-empty list for this id, so
        // two matching files give two markers on the same attribute.
        StreamEx.of(compositeFiles)
            .map(::collectReferencesToInnerComponents)
            .map { it[idValue] }
            .filter { it != null && it.isNotEmpty() }
            .forEach { tagMethod ->
                run {
                    // The marker is anchored on the id attribute itself, not the whole tag.
                    val info = SimpleLineMarker.create(
                        xmlTag.getAttribute("id"),
                        Type.LINK.icon,
                        Type.LINK.title,
                        tagMethod as MutableList<PsiExpression>
                    )
                    result.add(info)
                }
            }
    }
}
