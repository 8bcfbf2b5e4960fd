/*
 * Adds link markers on the `id` attribute of a composite components descriptor tag, pointing at
 * references to its inner components. Each composite component using this descriptor is passed
 * through `collectReferencesToInnerComponents`, and the result is looked up by the descriptor's
 * id. Every component with a non-empty entry gets its own marker, so several components produce
 * several markers on the same attribute.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite.xml

import com.telsaria.studio.backend.composite.CompositeLoader
import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker
import com.telsaria.studio.intellij.codeinsight.XmlTagLineMarkerProvider
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.Type
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.collectReferencesToInnerComponents
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.openapi.project.DumbService
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag

class InnerComponentsForDescriptorLineMarkerProvider : XmlTagLineMarkerProvider() {

    override fun doCollectSlowLineMarker(xmlTag: XmlTag, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        collect(xmlTag, result)
    }

    fun collect(xmlTag: XmlTag, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        // Returns while IntelliJ is in dumb mode, since indexes are still being built and the
        // lookups below may depend on them.
        if (!CubaWindows.isCompositeComponentsDescriptor(xmlTag) ||
            DumbService.isDumb(xmlTag.project)) {

            return
        }

        // Without an `id` attribute there is no key to look up, so no markers are added.
        val descriptorId = xmlTag.getAttributeValue("id") ?: return

        val compositeComponents = CompositeLoader.getInstance(xmlTag.project)
            .findCompositeComponentsByXmlDescriptor(xmlTag.containingFile as XmlFile, xmlTag)

        if (compositeComponents.isEmpty()) {
            return
        }

        // Each component's map is indexed by the descriptor id. Components with no entry for that
        // id, or with an empty one, are dropped.
        compositeComponents
            .map { collectReferencesToInnerComponents(it!!) }
            .map { it[descriptorId] }
            .filterNotNull()
            .filter { it.isNotEmpty() }
            .forEach {
                // `toList` turns the remaining collection into the list of targets passed to
                // `create`.
                result.add(
                    SimpleLineMarker.create(xmlTag.getAttribute("id"), Type.LINK.icon, Type.LINK.title, it.toList())
                )
            }
    }
}
