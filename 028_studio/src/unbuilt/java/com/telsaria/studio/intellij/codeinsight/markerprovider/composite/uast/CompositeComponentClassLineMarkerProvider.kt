/*
 * Adds gutter markers to a class carrying the CompositeDescriptor annotation, linking it to the
 * descriptor file, loader class and configuration tag of its composite component. The annotation
 * check runs first, and only a passing class triggers the CompositeLoader lookup. Each part that
 * is present yields at most one marker, so a class can get zero to three.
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
 * Provides line gutter icons for a CUBA Composite Component customized Java class.
 * Can be used to navigate to the component descriptor, loader or configuration.
 */
class CompositeComponentClassLineMarkerProvider : AbstractCompositeComponentLineMarkerProvider() {

    override fun collectMarkersForClass(uElement: UClass, result: MutableCollection<LineMarkerInfo<PsiElement>>) {
        // The annotation is matched by its fully qualified name on the Java view of the class. A
        // class without it returns before the project-wide lookup.
        if (!MetadataUtil.hasAnnotation(uElement.javaPsi, "com.telsaria.cuba.web.gui.components.CompositeDescriptor"))
            return

        // A null lookup result adds nothing. Only the single component returned is linked.
        CompositeLoader.getInstance(uElement.javaPsi.project).findFirstCompositeComponentByClass(uElement.javaPsi)?.let { compositeComponent ->
            compositeComponent.componentDescriptor?.let { file ->
                createLineMarker(uElement, file, Type.DESCRIPTOR)?.let { result.add(it) }
            }

            // Both the loader reference and its value must be non-null before a marker is
            // attempted.
            compositeComponent.componentLoader?.value?.let { pc ->
                createLineMarker(uElement, pc, Type.LOADER)?.let { result.add(it) }
            }

            // A marker is added only when createLineMarker returns non-null, as for the other two
            // targets.
            compositeComponent.configuration?.let { tag ->
                createLineMarker(uElement, tag, Type.CONFIGURATION)?.let { result.add(it) }
            }
        }
    }
}
