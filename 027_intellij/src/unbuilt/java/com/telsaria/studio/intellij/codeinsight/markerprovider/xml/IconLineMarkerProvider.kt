/*
 * Shows the image named by a tag's "icon" attribute as a gutter icon on XML tags in Cuba projects.
 * Clicking the icon navigates to the element the icon path resolves to. The path is resolved in
 * the tag's module through CubaIconNavigablePsiElement, and CubaImageIconLoader then finds the
 * target element and loads the image. If any step fails (not a Cuba project, empty attribute, no
 * module, no resolved element or no loaded image), the tag gets no marker and nothing is reported.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.xml

import com.telsaria.studio.backend.util.CubaConstants
import com.telsaria.studio.backend.util.CubaXmlUtil
import com.telsaria.studio.intellij.codeinsight.XmlTagLineMarkerProvider
import com.telsaria.studio.intellij.ui.icon.CubaImageIconLoader
import com.telsaria.studio.ui.util.icon.model.CubaIconNavigablePsiElement
import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator
import com.intellij.ide.util.DefaultPsiElementCellRenderer
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.xml.XmlTag
import com.intellij.util.Function
import org.apache.commons.lang.StringUtils
import java.awt.event.MouseEvent

class IconLineMarkerProvider : XmlTagLineMarkerProvider() {
  override fun doCollectSlowLineMarker(
    xmlTag: XmlTag,
    result: MutableCollection<@JvmSuppressWildcards LineMarkerInfo<*>>
  ) {
    collectLineMarkers(xmlTag, result)
  }

  private fun collectLineMarkers(tag: XmlTag, result: MutableCollection<@JvmSuppressWildcards LineMarkerInfo<*>>) {
    if (!CubaConstants.isCubaProject(tag.project))
      return

    val iconPath = tag.getAttributeValue("icon")
    // StringUtils.isEmpty is true for both a missing attribute (null) and an empty value, so both
    // cases end here.
    if (StringUtils.isEmpty(iconPath)) return

    val module = ModuleUtilCore.findModuleForPsiElement(tag) ?: return
    val cubaIconNavigablePsiElement = CubaIconNavigablePsiElement(iconPath, tag.project, module)
    val imageIconLoader = CubaImageIconLoader(cubaIconNavigablePsiElement)

    // The target element is resolved before the image is loaded, so an unresolved path returns
    // without loading the image at all.
    val psiElementFromIconPath = imageIconLoader.psiElement?.element as NavigatablePsiElement? ?: return

    val icon = imageIconLoader.loadIcon(16, 16, 4) ?: return

    // The marker covers only the start tag's name element, not the whole tag and its body.
    val startTagNameElement = CubaXmlUtil.getStartTagNameElement(tag)
    result += LineMarkerInfo(
      startTagNameElement,
      startTagNameElement.textRange,
      icon,
      Function { "Navigate to ${tag.name}" },
      GutterIconNavigationHandler { mouseEvent, _ ->
        navigateToHandlers(mouseEvent, psiElementFromIconPath)
      },
      GutterIconRenderer.Alignment.LEFT
    )
  }

  /**
   * The vararg parameter arrives as an array, which is the form openTargets takes; here it always
   * holds the single element passed in by the click handler.
   */
  fun navigateToHandlers(mouseEvent: MouseEvent, vararg psiElement: NavigatablePsiElement) {
    PsiElementListNavigator.openTargets(
      mouseEvent,
      psiElement,
      "Navigate to Icon",
      "",
      DefaultPsiElementCellRenderer()
    )
  }
}
