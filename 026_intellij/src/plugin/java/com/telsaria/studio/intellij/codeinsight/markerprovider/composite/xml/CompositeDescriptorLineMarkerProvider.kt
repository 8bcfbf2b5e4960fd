/*
 * Marks the root tag of a composite screen descriptor file with up to three markers: one for
 * configurations, one for loaders and one for classes. Several composite components may share this
 * descriptor, so each marker gets a list of targets gathered across all of them rather than a
 * single target.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite.xml

import com.telsaria.studio.backend.composite.CompositeLoader
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker
import com.telsaria.studio.intellij.codeinsight.XmlTagLineMarkerProvider
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.Type
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag

class CompositeDescriptorLineMarkerProvider : XmlTagLineMarkerProvider() {

    override fun doCollectSlowLineMarker(xmlTag: XmlTag, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        collect(xmlTag, result)
    }

    fun collect(tag: XmlTag, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        val file = tag.containingFile
        // Only the file's root tag passes, so a file gets at most one set of these markers.
        if (file !is XmlFile ||
            file.rootTag?.namespace != "http://schemas.telsaria.com/cuba/screen/composite.xsd" ||
            file.rootTag != tag) {

            return
        }

        // The returned list may hold null entries. The safe calls and `filterNotNull` below drop
        // them before any marker is built.
        val compositeComponents = CompositeLoader.getInstance(tag.project).findCompositeComponentsByXmlDescriptor(file, tag)
        if (compositeComponents.isNotEmpty()) {
            // Example: for two components where only one has a configuration, the list has one
            // entry and a single marker with one target is added. With no configurations at all,
            // nothing is added.
            compositeComponents.map { it?.configuration }.filterNotNull().apply {
                if (isNotEmpty()) {
                    val type = Type.CONFIGURATION
                    result.add(
                        SimpleLineMarker.create(tag, type.icon, type.title, this)
                    )
                }
            }

            // Only non-null loader values are kept; a component whose loader or its value is null
            // contributes nothing here.
            compositeComponents.map { it?.componentLoader?.value }.filterNotNull().apply {
                if (isNotEmpty()) {
                    val type = Type.LOADER
                    result.add(
                        SimpleLineMarker.create(tag, type.icon, type.title, this)
                    )
                }
            }

            compositeComponents.map { it?.componentClass?.value }.filterNotNull().apply {
                if (isNotEmpty()) {
                    val type = Type.CLASS
                    result.add(
                        SimpleLineMarker.create(tag, type.icon, type.title, this)
                    )
                }
            }
        }
    }
}
