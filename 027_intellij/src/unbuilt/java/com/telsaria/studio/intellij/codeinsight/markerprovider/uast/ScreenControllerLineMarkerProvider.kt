/*
 * Adds a gutter icon to screen controller classes whose screen descriptor is found and has a root
 * tag. In the slow marker pass, the PSI elements are mapped to UAST classes and each distinct
 * class is checked in turn. Classes that are not screen controllers, are system controllers, or
 * have no usable descriptor get no marker. The marker sits on the class's UAST anchor and takes
 * its tooltip and click navigation from one shared XmlDescriptorMarkerType.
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
import org.jetbrains.uast.toUElement

class ScreenControllerLineMarkerProvider : CubaLineMarkerProvider() {
  /**
   * One instance serves every marker this provider creates, so all of them share the same tooltip
   * and navigation handler.
   */
  private val xmlDescriptorMarkerType = XmlDescriptorMarkerType()

  override fun doCollectSlowLineMarkers(
    elements: MutableList<PsiElement>,
    result: MutableCollection<LineMarkerInfo<PsiElement>>
  ) {
    // Several PSI elements in one pass can map to the same UClass, so distinct keeps the result to
    // one marker per class.
    elements.asSequence()
      .map { it.toUElement() }
      .filterIsInstance<UClass>()
      .distinct()
      .forEach { collectMarkersForClass(it, result) }
  }

  private fun collectMarkersForClass(uClass: UClass, result: MutableCollection<LineMarkerInfo<PsiElement>>) {
    val javaPsi = uClass.javaPsi
    if (!CubaWindows.isScreenController(javaPsi)) return

    if (ControllerUtil.isSystemControllerClass(javaPsi)) return

    val screenDescriptor = WindowDescriptorService.getInstance(javaPsi.project).findDescriptor(javaPsi)
    // A descriptor without a root tag counts as missing, and the class gets no marker.
    if (screenDescriptor == null || screenDescriptor.rootTag == null) return

    createClassMarker(uClass)?.apply {
      result += this
    }
  }

  private fun createClassMarker(controller: UClass): LineMarkerInfo<PsiElement>? {
    // get anchor element to put gutter icon on it
    val sourcePsi = controller.uastAnchor?.sourcePsi ?: return null
    return LineMarkerInfo(
      sourcePsi,
      sourcePsi.textRange,
      AllIcons.FileTypes.Xml,
      11,
      xmlDescriptorMarkerType.tooltip,
      xmlDescriptorMarkerType.navigationHandler,
      GutterIconRenderer.Alignment.LEFT
    )
  }
}
