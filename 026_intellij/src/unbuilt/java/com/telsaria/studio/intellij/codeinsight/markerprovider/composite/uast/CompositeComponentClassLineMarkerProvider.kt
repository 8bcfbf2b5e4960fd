/*
 * Adds gutter navigation markers to classes annotated as composite descriptors, linking each to
 * its composite component's descriptor, loader and configuration. The project's CompositeLoader
 * finds the first composite component that matches the class. Each of the three targets is handled
 * on its own, so a missing one drops only its own marker.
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
        // Classes without the annotation get no markers and never reach the composite lookup.
        if (MetadataUtil.hasAnnotation(uElement.javaPsi, "com.telsaria.cuba.web.gui.components.CompositeDescriptor")) {
            // Only the first matching composite component is used; if none matches, nothing is
            // added.
            CompositeLoader.getInstance(uElement.javaPsi.project)
                    .findFirstCompositeComponentByClass(uElement.javaPsi)
                    ?.let { compositeComponent ->
                        compositeComponent.componentDescriptor?.let {
                            // createLineMarker may return null, and in that case no marker is
                            // added for this target.
                            createLineMarker(uElement, it, Type.DESCRIPTOR)?.let { lineMarker ->
                                result.add(lineMarker)
                            }
                        }
                        // The loader sits behind a value wrapper, so a null wrapper or a null
                        // value skips the LOADER marker.
                        compositeComponent.componentLoader?.value?.let {
                            createLineMarker(uElement, it, Type.LOADER)?.let { lineMarker ->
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
}
