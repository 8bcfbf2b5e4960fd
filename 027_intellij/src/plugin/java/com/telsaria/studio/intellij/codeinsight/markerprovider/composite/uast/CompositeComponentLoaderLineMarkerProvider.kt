/*
 * Adds gutter markers to a class that inherits from the ComponentLoader type, linking it to the
 * composite component it loads. It mirrors the class-based provider but keys the lookup on the
 * loader. Its markers point to the descriptor, the component class and the configuration. Each one
 * is added only when its target and the marker built by createLineMarker are both non-null.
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
        // Classes that fail this inheritance check return at once, before the CompositeLoader is
        // consulted.
        if (!MetadataUtil.isDeepInheritor(uElement.javaPsi, "com.telsaria.cuba.gui.xml.layout.ComponentLoader", false)) {
            return
        }

        // The component is found by its loader class rather than by its component class. Only the
        // first match is used.
        val compositeComponent = CompositeLoader.getInstance(uElement.javaPsi.project).findFirstCompositeComponentByLoader(uElement.javaPsi)
        if (compositeComponent != null) {
            val componentDescriptor = compositeComponent.componentDescriptor
            if (componentDescriptor != null) {
                val lineMarker = createLineMarker(uElement, componentDescriptor, Type.DESCRIPTOR)
                if (lineMarker != null) {
                    result.add(lineMarker)
                }
            }

            val componentClass = compositeComponent.componentClass
            if (componentClass != null) {
                // The component class is a wrapper around the class element. Either the wrapper or
                // its value being null skips the CLASS marker, while the other two markers are
                // still tried.
                val componentClassPsiClass = componentClass.value
                if (componentClassPsiClass != null) {
                    val lineMarker = createLineMarker(uElement, componentClassPsiClass, Type.CLASS)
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
