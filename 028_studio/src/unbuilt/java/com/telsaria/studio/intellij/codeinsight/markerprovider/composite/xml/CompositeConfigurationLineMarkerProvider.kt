/*
 * Adds gutter markers to a "component" entry of a components XML file, linking the entry's
 * sub-tags to the matching composite component's descriptor, loader and class. The slow-marker
 * pass hands each XmlTag to collect. collect checks the file and tag, looks up the component
 * through the project's CompositeLoader, and then adds up to three markers to the shared result
 * collection.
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

class CompositeConfigurationLineMarkerProvider : CubaLineMarkerProvider() {
    override fun doCollectSlowLineMarkers(elements: MutableList<PsiElement>, result: MutableCollection<LineMarkerInfo<PsiElement>>) {
        elements.filterIsInstance<XmlTag>().forEach {
            collect(it, result)
        }
    }

    /**
     * Adds nothing unless the tag is named "component" and sits in a file whose root tag has the
     * composite components namespace and the local name "components"; every other tag is skipped.
     */
    fun collect(tag: XmlTag, result: MutableCollection<LineMarkerInfo<PsiElement>>) {
        val file = tag.containingFile
        if (file is XmlFile &&
            "component" == tag.localName &&
            "http://schemas.telsaria.com/cuba/components.xsd" == file.rootTag?.namespace &&
            "components" == file.rootTag?.localName
        ) {
            val project = tag.project
            // Only the first matching composite component is used, and when none is found no
            // markers are added.
            val compositeComponent = CompositeLoader.getInstance(project).findFirstCompositeComponentByTag(tag)
            if (compositeComponent != null) {
                // A marker needs both a resolved target and the matching sub-tag. It is placed on
                // that sub-tag ("name", "componentLoader" or "class") rather than on the component
                // tag, so a missing sub-tag silently drops its marker.
                compositeComponent.componentDescriptor?.also { componentDescriptor ->
                    tag.findFirstSubTag("name")?.also {
                        Type.DESCRIPTOR.let { type -> result.add(SimpleLineMarker.create(it, componentDescriptor, type.icon, type.title)) }
                    }
                }
                compositeComponent.componentLoader?.value?.also { componentLoader ->
                    tag.findFirstSubTag("componentLoader")?.also {
                        Type.LOADER.let { type -> result.add(SimpleLineMarker.create(it, componentLoader, type.icon, type.title)) }
                    }
                }
                compositeComponent.componentClass?.value?.also { componentClass ->
                    tag.findFirstSubTag("class")?.also {
                        Type.CLASS.let { type -> result.add(SimpleLineMarker.create(it, componentClass, type.icon, type.title)) }
                    }
                }
            }
        }
    }
}
