/*
 * Adds a gutter marker to each method that RestServiceHelper maps to at least one REST method.
 * doCollectSlowLineMarkers narrows the incoming PSI elements to the methods they name.
 * collectMarkerFromMethod then does the lookup and anchors a marker on the method name, with the
 * tooltip and navigation handler taken from the one shared marker-type field.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.uast

import com.telsaria.studio.backend.rest.RestServiceHelper
import com.telsaria.studio.intellij.codeinsight.RestServiceMethodMarkerType
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.psi.PsiElement
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.getContainingUClass
import org.jetbrains.uast.getUParentForIdentifier

class CubaRestServiceMarkerProvider : CubaLineMarkerProvider()  {

    private val restServiceMethodMarkerType = RestServiceMethodMarkerType()

    override fun doCollectSlowLineMarkers(elements: MutableList<out PsiElement>, result: MutableCollection<LineMarkerInfo<*>>) {
        // Elements that are not a declaration's name give null and are dropped by the type filter,
        // as are non-method declarations; distinct keeps one marker per method.
        elements
                .asSequence()
                .map { getUParentForIdentifier(it) }
                .filterIsInstance<UMethod>()
                .distinct()
                .forEach {
                    collectMarkerFromMethod(result, it)
                }
    }

    private fun collectMarkerFromMethod(result: MutableCollection<LineMarkerInfo<*>>, aMethod: UMethod) {
        val identifier = aMethod.uastAnchor?.sourcePsi ?: return
        val javaMethod = aMethod.javaPsi
        val aClass = aMethod.getContainingUClass() ?: return
        // An empty result means no REST method maps to this Java method, so nothing is added; a
        // method with no source anchor or no containing class was already skipped above.
        if (RestServiceHelper.getInstance(aClass.javaPsi.project).findRestMethodForJavaMethod(javaMethod).isEmpty()) {
            return
        }

        result += LineMarkerInfo(
                identifier,
                identifier.textRange,
                AllIcons.Actions.Undo,
                11,
                restServiceMethodMarkerType.tooltip,
                restServiceMethodMarkerType.navigationHandler,
                GutterIconRenderer.Alignment.LEFT
        )
    }

}
