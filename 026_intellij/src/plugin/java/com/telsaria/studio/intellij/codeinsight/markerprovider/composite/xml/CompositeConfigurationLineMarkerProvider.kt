/*
 * Adds gutter markers to a `component` tag in a components registry XML file, linking its `name`,
 * `componentLoader` and `class` sub-tags to what `CompositeLoader` resolved for that tag.
 * `doCollectSlowLineMarker` forwards to `collect`, which checks the file and tag before any
 * lookup. It then fetches the first matching composite component and runs three independent
 * blocks. Each block adds at most one marker, so one tag yields between zero and three.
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

class CompositeConfigurationLineMarkerProvider : XmlTagLineMarkerProvider() {

    override fun doCollectSlowLineMarker(xmlTag: XmlTag, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        collect(xmlTag, result)
    }

    fun collect(tag: XmlTag, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        val file = tag.containingFile
        // All four conditions must hold. A non-XML file, another tag name, or a root with a
        // different namespace or local name returns before the `CompositeLoader` lookup is
        // reached.
        if (file !is XmlFile ||
            tag.localName != "component" ||
            file.rootTag?.namespace != "http://schemas.telsaria.com/cuba/components.xsd" ||
            file.rootTag?.localName != "components") {

            return
        }

        // The result may be null. Every block below reaches it through safe calls, so a null
        // result adds no markers.
        val compositeComponents = CompositeLoader.getInstance(tag.project).findFirstCompositeComponentByTag(tag)
        compositeComponents?.componentDescriptor?.let {
            // The descriptor marker sits on the `name` sub-tag rather than on `component`. If that
            // sub-tag is absent, no marker is added even when a descriptor exists.
            tag.findFirstSubTag("name")?.apply {
                val type = Type.DESCRIPTOR
                result.add(
                    SimpleLineMarker.create(this, it, type.icon, type.title)
                )
            }
        }

        // Both the loader holder and its `value` must be non-null, and the `componentLoader`
        // sub-tag must exist, before this marker is added.
        compositeComponents?.componentLoader?.value?.let {
            tag.findFirstSubTag("componentLoader")?.apply {
                val type = Type.LOADER
                result.add(
                    SimpleLineMarker.create(this, it, type.icon, type.title)
                )
            }
        }

        compositeComponents?.componentClass?.value?.let {
            tag.findFirstSubTag("class")?.apply {
                val type = Type.CLASS
                result.add(
                    SimpleLineMarker.create(this, it, type.icon, type.title)
                )
            }
        }
    }
}
