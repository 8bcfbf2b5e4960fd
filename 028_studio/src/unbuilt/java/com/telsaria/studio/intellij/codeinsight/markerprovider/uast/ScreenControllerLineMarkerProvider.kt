/*
 * Puts an XML-icon marker in the gutter next to the declaration of a screen controller class, but
 * only if that class is not a system controller and a screen descriptor with a root tag is found
 * for it. doCollectSlowLineMarkers turns the incoming elements into distinct UAST classes.
 * collectMarkersForClass runs the checks in order and stops at the first one that fails.
 * createClassMarker anchors the marker on the class's UAST anchor. Every marker takes its tooltip
 * and navigation handler from the one shared XmlDescriptorMarkerType.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.uast

import com.telsaria.studio.backend.metadata.CubaWindows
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
     * One instance serves every marker this provider builds.
     */
    private val xmlDescriptorMarkerType = XmlDescriptorMarkerType()

    /**
     * An element whose identifier parent is not a class, or is null, gets filtered out. Several
     * elements can resolve to the same class, so distinct keeps it to one marker per class.
     */
    override fun doCollectSlowLineMarkers(elements: MutableList<PsiElement>,
                                          result: MutableCollection<LineMarkerInfo<PsiElement>>) {

        // Resolve each element to its enclosing UClass, once per class
        elements.asSequence()
                .map { getUParentForIdentifier(it) }
                .filterIsInstance<UClass>()
                .distinct()
                .forEach { collectMarkersForClass(it, result) }
    }

    private fun collectMarkersForClass(uClass: UClass, result: MutableCollection<LineMarkerInfo<PsiElement>>) {
        val psiClass = uClass.javaPsi
        // Classes that are not screen controllers fall through and get no marker.
        if (CubaWindows.isScreenController(psiClass)) {
            // Do not mark system controllers
            if (ControllerUtil.isSystemControllerClass(psiClass)) {
                return
            }

            // Get related screen.xml
            val screenDescriptor = WindowDescriptorService.getInstance(psiClass.project).findDescriptor(psiClass)
            //Doing nothing if can't find descriptor
            if (screenDescriptor == null || screenDescriptor.rootTag == null) {
                // A descriptor without a root tag is handled the same as a missing descriptor, so
                // no marker is added.
                return
            }

            // Create markers
            val marker = createClassMarker(uClass)
            // A null marker means the class had no anchor with source PSI, so nothing is added.
            if (marker != null) {
                result.add(marker)
            }
        }

    }

    private fun createClassMarker(controller: UClass): LineMarkerInfo<PsiElement>? {
        // If the anchor or its source PSI is null, this returns null instead of building a marker.
        return controller.uastAnchor?.sourcePsi?.let { uastAnchor ->
            LineMarkerInfo(
                    uastAnchor,
                    uastAnchor.textRange,
                    AllIcons.FileTypes.Xml,
                    11,
                    xmlDescriptorMarkerType.tooltip,
                    xmlDescriptorMarkerType.navigationHandler,
                    GutterIconRenderer.Alignment.RIGHT)
        }
    }
}
