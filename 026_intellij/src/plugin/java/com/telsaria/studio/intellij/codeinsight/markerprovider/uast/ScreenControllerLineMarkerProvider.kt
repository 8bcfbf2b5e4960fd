/*
 * Marks screen controller classes that have an XML descriptor with an XML file icon in the gutter.
 * Each identifier element is mapped to its enclosing UAST class, and each distinct class is
 * checked: it must be a screen controller, not a system controller, and WindowDescriptorService
 * must find a descriptor with a root tag before createClassMarker builds the marker.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.uast

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.msg.SdResourceBundle
import com.telsaria.studio.intellij.codeinsight.XmlDescriptorMarkerType
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.util.ControllerUtil
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.psi.PsiElement
import org.jetbrains.uast.UClass
import org.jetbrains.uast.getUParentForIdentifier

class ScreenControllerLineMarkerProvider : CubaLineMarkerProvider() {
    /**
     * Supplies the tooltip and navigation handler for every marker this provider creates.
     */
    private val xmlDescriptorMarkerType = XmlDescriptorMarkerType()

    override fun doCollectSlowLineMarkers(elements: List<PsiElement>,
                                          result: MutableCollection<in LineMarkerInfo<PsiElement>>) {

        elements
                .asSequence()
                .map { getUParentForIdentifier(it) }
                .filterIsInstance<UClass>()
                .distinct()
                .forEach {
                    collectMarkersForClass(it, result)
                }

    }

    private fun collectMarkersForClass(uElement: UClass,
                                       result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        val javaPsi = uElement.javaPsi
        if (CubaWindows.isScreenController(javaPsi) && !ControllerUtil.isSystemControllerClass(javaPsi)) {
            val descriptor = WindowDescriptorService.getInstance(javaPsi.project).findDescriptor(javaPsi)

            // A descriptor found without a root tag is treated like no descriptor, so no marker is
            // shown.
            if (descriptor != null && descriptor.rootTag != null) {
                val info = createClassMarker(uElement)

                if (info != null) result.add(info)
            }
        }
    }

    private fun createClassMarker(controller: UClass): LineMarkerInfo<PsiElement>? {
        // Returns null, and the caller adds nothing, when the class has no name element to anchor
        // on.
        val element = controller.uastAnchor?.sourcePsi ?: return null

        // The last argument returns a fixed message from the resource bundle rather than calling
        // the tooltip function.
        return LineMarkerInfo(
                element,
                element.textRange,
                AllIcons.FileTypes.Xml,
                xmlDescriptorMarkerType.tooltip,
                xmlDescriptorMarkerType.navigationHandler,
                GutterIconRenderer.Alignment.LEFT,
                { SdResourceBundle.message("ScreenControllerNotificationProvider.descriptor") }
        )
    }
}
