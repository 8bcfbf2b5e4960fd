/*
 * Adds a left-aligned gutter icon on the name of each UAST method that the REST service helper
 * matches to at least one REST method. Slow marker collection maps the given elements to their
 * enclosing methods, drops repeats and checks each method against the helper of its project. One
 * shared marker type instance supplies the tooltip and the navigation handler.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.uast

import com.telsaria.studio.backend.rest.RestServiceHelper
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.codeinsight.RestServiceMethodMarkerType
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.psi.PsiElement
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.getContainingUClass
import org.jetbrains.uast.getUParentForIdentifier

class CubaRestServiceMarkerProvider : CubaLineMarkerProvider() {

    private val restServiceMethodMarkerType = RestServiceMethodMarkerType()

    override fun doCollectSlowLineMarkers(elements: List<PsiElement>, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        // Elements that are not method identifiers map to null or to a non-method and are filtered
        // out, and distinct keeps one marker per method.
        elements.asSequence()
                .map { getUParentForIdentifier(it) }
                .filterIsInstance<UMethod>()
                .distinct()
                .forEach { collectMarkerFromMethod(result, it) }
    }

    private fun collectMarkerFromMethod(result: MutableCollection<in LineMarkerInfo<PsiElement>>,
                            method: UMethod) {
        // A method missing an anchor, its source element or a containing class gets no marker.
        val anchor = method.uastAnchor ?: return
        val identifier = anchor.sourcePsi ?: return
        val uClass = method.getContainingUClass() ?: return
        val restServiceHelper = RestServiceHelper.getInstance(uClass.javaPsi.project)
        if (restServiceHelper.findRestMethodForJavaMethod(method.javaPsi).isEmpty()) {
            return
        }
        // The marker spans the identifier's range, and the last lambda reuses the tooltip text for
        // that identifier.
        result.add(LineMarkerInfo<PsiElement>(
                identifier,
                identifier.textRange,
                CubaIcons.Tree.RestApiCall,
                restServiceMethodMarkerType.tooltip,
                restServiceMethodMarkerType.navigationHandler,
                GutterIconRenderer.Alignment.LEFT,
                { restServiceMethodMarkerType.tooltip.`fun`(identifier) }))
    }

}
