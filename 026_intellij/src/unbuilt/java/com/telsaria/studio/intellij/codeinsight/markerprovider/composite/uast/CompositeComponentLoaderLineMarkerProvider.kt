/*
 * Does for loader classes what the class provider does for component classes. A class that deeply
 * inherits ComponentLoader gets gutter markers pointing to its composite component's descriptor,
 * component class and configuration. The lookup goes through the project's CompositeLoader by
 * loader class and takes the first match. A target is added only when both the target and its
 * created marker are non-null.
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

class CompositeComponentLoaderLineMarkerProvider : AbstractCompositeComponentLineMarkerProvider() {
    override fun collectMarkersForClass(uElement: UClass, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        // Classes that are not deep inheritors of ComponentLoader return before any composite
        // lookup.
        if (!MetadataUtil.isDeepInheritor(uElement.javaPsi, "com.telsaria.cuba.gui.xml.layout.ComponentLoader", false)) return
        CompositeLoader.getInstance(uElement.javaPsi.project)
                .findFirstCompositeComponentByLoader(uElement.javaPsi)
                ?.let { compositeComponent ->
                    compositeComponent.componentDescriptor?.let {
                        createLineMarker(uElement, it, Type.DESCRIPTOR)?.let { lineMarker ->
                            result.add(lineMarker)
                        }
                    }
                    // componentClass is unwrapped through value, so a null at either level skips
                    // the CLASS marker.
                    compositeComponent.componentClass?.value?.let {
                        createLineMarker(uElement, it, Type.CLASS)?.let { lineMarker ->
                            result.add(lineMarker)
                        }
                    }
                    compositeComponent.configuration?.let {
                        createLineMarker(uElement, it, Type.CONFIGURATION)?.let { lineMarker ->
                            result.add(lineMarker)
                        }
                    }
                }
    }
}
