/*
 * In CUBA projects, puts an XML tag's "icon" attribute image in the left gutter, and clicking it
 * opens navigation to the element the icon resolves to. doCollectSlowLineMarkers keeps only XmlTag
 * elements and passes each tag to collectLineMarkers. That method checks, in order, the project,
 * the attribute, the module, the loader's PSI element, the navigatable element and the loaded
 * image. If any check fails, the tag gets no marker. navigateToHandlers is the click action: it
 * opens the targets with the title "Navigate to Icon".
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.xml

import com.telsaria.studio.backend.util.CubaConstants
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.telsaria.studio.intellij.ui.icon.CubaImageIconLoader
import com.telsaria.studio.ui.util.icon.model.CubaIconNavigablePsiElement
import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator
import com.intellij.ide.util.DefaultPsiElementCellRenderer
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlTag
import com.intellij.util.Function
import org.apache.commons.lang.StringUtils
import java.awt.event.MouseEvent

class IconLineMarkerProvider : CubaLineMarkerProvider() {

    /**
     * Attributes, text and other non-tag elements are skipped, so each tag is handled once and
     * gets at most one marker.
     */
    override fun doCollectSlowLineMarkers(elements: List<PsiElement>, result: MutableCollection<LineMarkerInfo<*>>) {
        val tags = ArrayList<XmlTag>()
        for (o in elements) {
            if (o is XmlTag) {
                tags.add(o)
            }
        }
        tags.forEach{ collectLineMarkers(it, result) }
    }

    private fun collectLineMarkers(tag: XmlTag, result: MutableCollection<LineMarkerInfo<*>>) {
        // The project check runs for each tag.
        if (!CubaConstants.isCubaProject(tag.project))
            return

        val iconAttr = tag.getAttributeValue("icon")
        // isEmpty is true for both null and "", so a missing attribute and icon="" both skip the
        // tag.
        if (StringUtils.isEmpty(iconAttr))
            return

        // A tag outside any module gets no marker.
        val component = ModuleUtilCore.findModuleForPsiElement(tag)
        if (component != null) {
            val iconLoader = CubaImageIconLoader(CubaIconNavigablePsiElement(iconAttr, tag.project, component))
            // If the loader cannot resolve a PSI element, no marker is added.
            val navigete = iconLoader.psiElement ?: return
            val element = navigete.element as NavigatablePsiElement?
            if (element != null) {
                // No marker appears if the image fails to load, even when the navigation target
                // exists.
                val icon = iconLoader.loadIcon(16, 16, 4) ?: return
                // The marker covers the whole tag. For a tag named button, the tooltip reads
                // "Navigate to button".
                result.add(LineMarkerInfo(tag,
                        tag.textRange,
                        icon,
                        Function<XmlTag, String> { it.name.let { "Navigate to $it" } },
                        GutterIconNavigationHandler<XmlTag> { event, _ ->
                            navigateToHandlers(event, element)
                        },
                        GutterIconRenderer.Alignment.LEFT))
            }
        }
    }

    /**
     * Because the parameter is vararg, the single element from the click handler arrives as an
     * array, which is the form openTargets takes.
     */
    fun navigateToHandlers(mouseEvent: MouseEvent, vararg psiElement: NavigatablePsiElement) {
        PsiElementListNavigator.openTargets(mouseEvent, psiElement, "Navigate to Icon", "", DefaultPsiElementCellRenderer())
    }

}
