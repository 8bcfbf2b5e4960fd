/*
 * Adds gutter markers to a class annotated with CompositeDescriptor, linking it to the other parts
 * of its composite component. It overrides collectMarkersForClass from
 * AbstractCompositeComponentLineMarkerProvider. It asks the project's CompositeLoader for the
 * component built on this class. It then appends up to three markers, for descriptor, loader and
 * configuration, each built by createLineMarker with a Type naming its kind.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite.uast

import com.telsaria.studio.backend.composite.CompositeLoader
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.AbstractCompositeComponentLineMarkerProvider
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.Type
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.createLineMarker
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.psi.PsiElement
import org.jetbrains.uast.UClass

class CompositeComponentClassLineMarkerProvider : AbstractCompositeComponentLineMarkerProvider() {

    override fun collectMarkersForClass(uElement: UClass, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        // The annotation is matched by its fully qualified name. Unannotated classes return before
        // any project lookup, so they get no markers.
        if (!MetadataUtil.hasAnnotation(uElement.javaPsi, "com.telsaria.cuba.web.gui.components.CompositeDescriptor")) {
            return
        }

        // Only the first composite component found for this class is used. A null result means the
        // class gets no markers at all.
        val compositeComponent = CompositeLoader.getInstance(uElement.javaPsi.project).findFirstCompositeComponentByClass(uElement.javaPsi)
        if (compositeComponent != null) {
            val componentDescriptor = compositeComponent.componentDescriptor
            if (componentDescriptor != null) {
                // Any null part or null marker is skipped on its own, so a partly defined
                // component still shows the markers it can.
                val lineMarker = createLineMarker(uElement, componentDescriptor, Type.DESCRIPTOR)
                if (lineMarker != null) {
                    result.add(lineMarker)
                }
            }

            val componentLoader = compositeComponent.componentLoader
            if (componentLoader != null) {
                // The loader is held in a wrapper whose value is the loader class. A null wrapper
                // or a null value both skip this marker.
                val componentLoaderClass = componentLoader.value
                if (componentLoaderClass != null) {
                    val lineMarker = createLineMarker(uElement, componentLoaderClass, Type.LOADER)
                    if (lineMarker != null) {
                        result.add(lineMarker)
                    }
                }
            }

            val componentConfiguration = compositeComponent.configuration
            if (componentConfiguration != null) {
                val lineMarker = createLineMarker(uElement, componentConfiguration, Type.CONFIGURATION)
                if (lineMarker != null) {
                    result.add(lineMarker)
                }
            }
        }
    }

}
