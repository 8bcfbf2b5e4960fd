/*
 * Adds a gutter marker to XML tags whose icon attribute resolves to a loadable image, and clicking
 * the marker navigates to the icon's element. The slow-marker hook hands each tag to
 * collectLineMarkers, which runs a chain of checks: project kind, attribute, module, resolved
 * element and loaded image. Any failing check returns quietly, so the tag gets no marker. The
 * marker's click handler passes the resolved element to navigateToHandlers, which opens it through
 * PsiElementListNavigator.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.xml

import com.telsaria.studio.backend.util.CubaConstants
import com.telsaria.studio.backend.util.CubaXmlUtil
import com.telsaria.studio.intellij.codeinsight.XmlTagLineMarkerProvider
import com.telsaria.studio.intellij.ui.icon.CubaImageIconLoader
import com.telsaria.studio.ui.util.icon.model.CubaIconNavigablePsiElement
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator
import com.intellij.ide.util.DefaultPsiElementCellRenderer
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlTag
import org.apache.commons.lang3.StringUtils
import java.awt.Image
import java.awt.event.MouseEvent
import javax.swing.ListCellRenderer

class IconLineMarkerProvider : XmlTagLineMarkerProvider() {

    override fun doCollectSlowLineMarker(xmlTag: XmlTag, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        collectLineMarkers(xmlTag, result)
    }

    private fun collectLineMarkers(tag: XmlTag, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        // Tags in projects that CubaConstants.isCubaProject rejects get no marker.
        if (!CubaConstants.isCubaProject(tag.project))
            return

        val icon = tag.getAttributeValue("icon")
        // StringUtils.isEmpty is true for both null and "", so a missing attribute and icon="" are
        // both skipped.
        if (StringUtils.isEmpty(icon))
            return

        // The icon is resolved within the tag's module, so a tag outside any module gets no
        // marker.
        val module = ModuleUtilCore.findModuleForPsiElement(tag) ?: return

        val iconLoader = CubaImageIconLoader(CubaIconNavigablePsiElement(icon, tag.project, module))
        // With no resolved element there is nothing to navigate to, so no marker is added; the
        // element is cast to NavigatablePsiElement so it can be handed to the list navigator.
        val psiElement = (iconLoader.psiElement?.element ?: return) as NavigatablePsiElement
        // The image is scaled smoothly to 16x16 for the gutter, and a null result means the icon
        // could not be loaded, so the marker is dropped.
        val iconImage = iconLoader.loadIcon(16, 16, Image.SCALE_SMOOTH) ?:
                return
        // The marker is anchored to the start tag's name, so the icon sits on the line of the
        // opening tag.
        val tagNameElement = CubaXmlUtil.getStartTagNameElement(tag)
        val textRange = tagNameElement.textRange

        // The tooltip is built from the tag name, so a <button> tag shows "Navigate to button";
        // the alignment is LEFT.
        val methodLine = LineMarkerInfo<PsiElement>(
                tagNameElement,
                textRange,
                iconImage,
                { "Navigate to " + tag.name },
                { e, _ -> navigateToHandlers(e, psiElement) },
                GutterIconRenderer.Alignment.LEFT)
        result.add(methodLine)
    }

    /**
     * The parameter is vararg so the navigator can take several targets, but collectLineMarkers
     * passes exactly one.
     */
    private fun navigateToHandlers(
            mouseEvent: MouseEvent, vararg psiElement: NavigatablePsiElement) {
        PsiElementListNavigator.openTargets(mouseEvent,
                psiElement,
                "Navigate to Icon",
                "",
                DefaultPsiElementCellRenderer() as ListCellRenderer<NavigatablePsiElement>)
    }
}
