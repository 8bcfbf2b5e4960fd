/*
 * Marks the root tag of a composite screen XML descriptor with gutter markers that lead to the
 * configurations, loaders and classes of the composite components tied to that descriptor. collect
 * acts only on the file's root tag in the composite screen namespace and asks CompositeLoader for
 * every component matching the file. It then builds up to three markers, each of which may carry
 * several targets gathered from all matches.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite.xml

import com.telsaria.studio.backend.composite.CompositeLoader
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.Type
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import kotlin.streams.toList

class CompositeDescriptorLineMarkerProvider : CubaLineMarkerProvider() {
    override fun doCollectSlowLineMarkers(elements: MutableList<PsiElement>, result: MutableCollection<LineMarkerInfo<PsiElement>>) {
        elements.filterIsInstance<XmlTag>().forEach {
            collect(it, result)
        }
    }

    /**
     * Only the root tag qualifies, so a descriptor gets at most one set of markers however many of
     * its tags are passed in.
     */
    fun collect(tag: XmlTag, result: MutableCollection<LineMarkerInfo<PsiElement>>) {
        val file = tag.containingFile
        if (file is XmlFile &&
            "http://schemas.telsaria.com/cuba/screen/composite.xsd" == file.rootTag?.namespace &&
            file.rootTag == tag
        ) {
            val project = tag.project
            val compositeComponentList = CompositeLoader.getInstance(project).findCompositeComponentsByXmlDescriptor(file, tag)
            if (compositeComponentList.isNotEmpty()) {
                // Null entries and components without a configuration are dropped. For example,
                // two matching components where only one has a configuration yield one marker with
                // one target, and none yield no marker.
                val components = compositeComponentList.stream()
                    .map { it?.configuration }
                    .filter { it != null }
                    .toList()
                if (components.isNotEmpty()) {
                    result.add(SimpleLineMarker.create(tag, Type.CONFIGURATION.icon, Type.CONFIGURATION.title, components))
                }

                // Loaders are filtered the same way, so each of the three markers is added or
                // skipped independently of the others.
                val loaders = compositeComponentList.stream()
                    .map { it?.componentLoader?.value }
                    .filter { it != null }
                    .toList()
                if (loaders.isNotEmpty()) {
                    result.add(SimpleLineMarker.create(tag, Type.LOADER.icon, Type.LOADER.title, loaders))
                }

                // Classes come only from components whose class reference resolves to a non-null
                // value.
                val classes = compositeComponentList.stream()
                    .map { it?.componentClass?.value }
                    .filter { it != null }
                    .toList()
                if (classes.isNotEmpty()) {
                    result.add(SimpleLineMarker.create(tag, Type.CLASS.icon, Type.CLASS.title, classes))
                }
            }
        }
    }
}
