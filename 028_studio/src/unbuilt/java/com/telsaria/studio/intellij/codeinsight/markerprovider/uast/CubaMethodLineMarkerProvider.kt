/*
 * Puts gutter markers on screen controller methods that the screen's XML descriptor refers to by
 * name: invoke or link invoke handlers, timer handlers, and column or field generators. Each
 * method reached from a PSI element is first checked against the handler signatures. Its class
 * must then be a screen controller with a descriptor from the descriptor service. For each
 * matching handler kind, a marker type looks the method name up in that descriptor and adds a
 * marker when any invoking element is found, so one method can carry several markers.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.uast

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.intellij.codeinsight.MatchingDescriptorTagMarkerType
import com.telsaria.studio.intellij.codeinsight.MatchingTagsSearch
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.impl.MarkerType
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlFile
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.getContainingUClass
import org.jetbrains.uast.getUParentForIdentifier

class CubaMethodLineMarkerProvider : CubaLineMarkerProvider() {

    /**
     * The three element-action searches are built the same way and differ only in the key passed:
     * invoke, linkInvoke and generator.
     */
    private val buttonActionInvokeSearch = MatchingTagsSearch.createElementActionInvokeSearch("invoke")

    private val fieldActionLinkInvokeSearch = MatchingTagsSearch.createElementActionInvokeSearch("linkInvoke")

    private val generatorInvokeSearch = MatchingTagsSearch.createElementActionInvokeSearch("generator")

    /**
     * Timer handlers use their own search rather than an element-action one.
     */
    private val onTimerInvokeSearch = MatchingTagsSearch.createOnTimerSearch()

    /**
     * Each marker type ties a string id to one search; it supplies the element lookup, tooltip and
     * navigation handler used below.
     */
    private val invokingMethodMarkerType = MatchingDescriptorTagMarkerType("BUTTON_ACTION_INVOKE", buttonActionInvokeSearch)

    private val invokingMethodMarkerTypeForField = MatchingDescriptorTagMarkerType("FIELD_ACTION_LINK_INVOKE", fieldActionLinkInvokeSearch)

    private val generatorMethodMarkerType = MatchingDescriptorTagMarkerType("FIELD_ACTION_GENERATOR", generatorInvokeSearch)

    private val onTimerMethodMarkerType = MatchingDescriptorTagMarkerType("TIMER_INVOKE", onTimerInvokeSearch)

    override fun doCollectSlowLineMarkers(elements: List<PsiElement>, result: MutableCollection<LineMarkerInfo<*>>) {
        elements.asSequence()
                .map { getUParentForIdentifier(it) }
                .filterIsInstance<UMethod>()
                .distinct()
                .forEach { method ->
                    collectMarkerFromMethod(result, method)
                }
    }

    private fun collectMarkerFromMethod(result: MutableCollection<LineMarkerInfo<*>>, method: UMethod,
                                        descriptor: XmlFile, matchingDescriptorTagMarkerType: MatchingDescriptorTagMarkerType) {
        // The lookup goes by method name only, so overloads sharing a name match the same
        // descriptor elements.
        val invokingElements = matchingDescriptorTagMarkerType.findInvokingElements(method.name, descriptor)
        if (!invokingElements.isEmpty()) {
            createInvokerMarker(method, matchingDescriptorTagMarkerType)
                    ?.also { result.add(it) }
        }
    }

    private fun collectMarkerFromMethod(result: MutableCollection<LineMarkerInfo<*>>, method: UMethod) {
        val psiMethod = method.javaPsi

        // Column link invoke handlers also count as invoke, so they are checked against both the
        // button action and field link searches.
        val invoke = CubaWindows.isCompliantAsInvokeHandler(psiMethod)
                || CubaWindows.isCompliantAsFieldLinkInvokeHandler(psiMethod)
                || CubaWindows.isCompliantAsColumnLinkInvokeHandler(psiMethod)

        val onTimerInvoke = CubaWindows.isCompliantAsOnTimerHandler(psiMethod)

        val generator = CubaWindows.isCompliantAsColumnGeneratorHandler(psiMethod)
                || CubaWindows.isCompliantAsFieldGeneratorHandler(psiMethod)

        // The signature checks come first, so the controller and descriptor lookups run only for
        // methods that can be handlers.
        if (!(invoke || onTimerInvoke || generator)) return

        val containingClass = method.getContainingUClass() ?: return

        val controllerPsiClass = containingClass.javaPsi

        if (!CubaWindows.isScreenController(controllerPsiClass)) return

        val descriptorService = WindowDescriptorService.getInstance(controllerPsiClass.project)

        // A controller without a descriptor gets no markers.
        val descriptor = descriptorService.findDescriptor(controllerPsiClass) ?: return

        // Both invoke searches run for an invoke handler, so a method used by a button action and
        // by a field link gets two markers.
        if (invoke) {
            collectMarkerFromMethod(result, method, descriptor, invokingMethodMarkerType)
            collectMarkerFromMethod(result, method, descriptor, invokingMethodMarkerTypeForField)
        }

        if (onTimerInvoke) {
            collectMarkerFromMethod(result, method, descriptor, onTimerMethodMarkerType)
        }

        if (generator) {
            collectMarkerFromMethod(result, method, descriptor, generatorMethodMarkerType)
        }
    }

    private fun createInvokerMarker(method: UMethod, type: MarkerType): LineMarkerInfo<*>? {
        // Without a source anchor for the method, null is returned and nothing is added.
        val anchor = method.uastAnchor?.sourcePsi ?: return null

        // The marker spans the anchor's text range; its tooltip and click navigation come from the
        // marker type.
        return LineMarkerInfo(anchor, anchor.textRange, AllIcons.Actions.Undo,
                11,
                type.getTooltip(),
                type.getNavigationHandler(),
                GutterIconRenderer.Alignment.RIGHT)
    }
}
