/*
 * Adds gutter markers to a ComponentLoader subclass, linking it to the descriptor file, Java class
 * and configuration tag of the composite component that uses it as loader. The inheritance check
 * comes first, and only a passing class triggers the CompositeLoader lookup by loader. Each
 * present part gives at most one marker, and missing parts are skipped independently.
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

/**
 * Provides line gutter icons for a CUBA Composite Component loader.
 * Can be used to navigate to the component descriptor, Java class or configuration.
 */
class CompositeComponentLoaderLineMarkerProvider: AbstractCompositeComponentLineMarkerProvider() {

    override fun collectMarkersForClass(uElement: UClass, result: MutableCollection<LineMarkerInfo<PsiElement>>) {
        // The inheritance test runs against the Java view of the class. Classes outside the
        // ComponentLoader hierarchy return at once and get no lookup.
        if (!MetadataUtil.isDeepInheritor(uElement.javaPsi, "com.telsaria.cuba.gui.xml.layout.ComponentLoader", false))
            return

        // If no composite component names this class as its loader, the result collection is left
        // unchanged.
        CompositeLoader.getInstance(uElement.javaPsi.project).findFirstCompositeComponentByLoader(uElement.javaPsi)?.let { compositeComponent ->
            compositeComponent.componentDescriptor?.let { file ->
                createLineMarker(uElement, file, Type.DESCRIPTOR)?.let { result.add(it) }
            }

            // The component class reference and its value must both be non-null for a CLASS
            // marker.
            compositeComponent.componentClass?.value?.let { pc ->
                createLineMarker(uElement, pc, Type.CLASS)?.let { result.add(it) }
            }

            // The CONFIGURATION marker is skipped when the component has no configuration tag.
            compositeComponent.configuration?.let { tag ->
                createLineMarker(uElement, tag, Type.CONFIGURATION)?.let { result.add(it) }
            }
        }
    }
}
