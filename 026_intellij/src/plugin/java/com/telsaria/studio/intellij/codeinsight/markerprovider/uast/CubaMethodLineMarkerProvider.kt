/*
 * Adds gutter markers to screen-controller methods that a screen's XML descriptor refers to as
 * handlers. The slow-marker pass maps each PSI element to its enclosing UAST method and keeps each
 * method only once. It then checks the method against handler signatures, its class against
 * screen-controller rules, and looks up the class's descriptor. For each handler kind that fits, a
 * marker type's search looks for descriptor tags that refer to the method by name. Each search
 * with a hit adds one marker on the method's anchor.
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
import org.jetbrains.uast.UastUtils

class CubaMethodLineMarkerProvider : CubaLineMarkerProvider() {

    /**
     * These searches and marker types are built once per provider instance and reused for every
     * method checked.
     */
    private val buttonActionInvokeSearch = MatchingTagsSearch.createElementActionInvokeSearch("invoke")
    private val fieldActionLinkInvokeSearch = MatchingTagsSearch.createElementActionInvokeSearch("linkInvoke")
    private val generatorInvokeSearch = MatchingTagsSearch.createElementActionInvokeSearch("generator")
    private val onTimerInvokeSearch = MatchingTagsSearch.createOnTimerSearch()

    private val invokingMethodMarkerType =
            MatchingDescriptorTagMarkerType("BUTTON_ACTION_INVOKE", buttonActionInvokeSearch)
    private val invokingMethodMarkerTypeForField =
            MatchingDescriptorTagMarkerType("FIELD_ACTION_LINK_INVOKE", fieldActionLinkInvokeSearch)
    private val generatorMethodMarkerType =
            MatchingDescriptorTagMarkerType("FIELD_ACTION_GENERATOR", generatorInvokeSearch)
    private val onTimerMethodMarkerType =
            MatchingDescriptorTagMarkerType("TIMER_INVOKE", onTimerInvokeSearch)

    override fun doCollectSlowLineMarkers(
        elements: List<PsiElement>,
        result: MutableCollection<in LineMarkerInfo<PsiElement>>
    ) {
        // Several identifiers can resolve to the same method, and distinct keeps that method from
        // getting repeated markers. Elements whose parent is not a method are dropped by
        // filterIsInstance.
        elements.asSequence()
            .map { UastUtils.getUParentForIdentifier(it) }
            .filterIsInstance<UMethod>()
            .distinct()
            .forEach { collectMarkerFromMethod(result, it) }
    }

    private fun collectMarkerFromMethod(
        result: MutableCollection<in LineMarkerInfo<PsiElement>>,
        method: UMethod,
        descriptor: XmlFile,
        matchingDescriptorTagMarkerType: MatchingDescriptorTagMarkerType
    ) {
        // Lookup is by the method's name alone, so a match depends on the descriptor naming it
        // exactly.
        val elementsInXml = matchingDescriptorTagMarkerType.findInvokingElements(method.name, descriptor)

        // A marker is added only when at least one descriptor element refers to the method.
        if (elementsInXml.isNotEmpty()) {
            createInvokerMarker(method, matchingDescriptorTagMarkerType)?.let { result.add(it) }
        }
    }

    private fun collectMarkerFromMethod(
        result: MutableCollection<in LineMarkerInfo<PsiElement>>,
        method: UMethod
    ) {
        val javaMethod = method.javaPsi
        // A method can fall into more than one group. Each group that applies runs its own
        // searches, so a method that is both an invoke handler and a generator handler can get up
        // to three markers.
        val isComponentInvokeHandler = CubaWindows.isCompliantAsInvokeHandler(javaMethod) ||
                CubaWindows.isCompliantAsFieldLinkInvokeHandler(javaMethod) ||
                CubaWindows.isCompliantAsColumnLinkInvokeHandler(javaMethod)
        val isOnTimerInvokeHandler = CubaWindows.isCompliantAsOnTimerHandler(javaMethod)
        val isGeneratorHandler = CubaWindows.isCompliantAsColumnGeneratorHandler(javaMethod) ||
                CubaWindows.isCompliantAsFieldGeneratorHandler(javaMethod)

        // The signature checks come first, so the controller and descriptor lookups run only for
        // candidate methods.
        if (!(isComponentInvokeHandler || isOnTimerInvokeHandler || isGeneratorHandler)) return
        val targetUClass = UastUtils.getContainingUClass(method) ?: return
        val targetClass = targetUClass.javaPsi

        if (!CubaWindows.isScreenController(targetClass)) return
        val project = targetClass.project
        // Without a descriptor there is nothing to search, so the method gets no markers.
        val file = WindowDescriptorService.getInstance(project).findDescriptor(targetClass) ?: return

        if (isComponentInvokeHandler) {
            // Both invoke marker types are tried, and each can add its own marker.
            collectMarkerFromMethod(result, method, file, invokingMethodMarkerType)
            collectMarkerFromMethod(result, method, file, invokingMethodMarkerTypeForField)
        }

        if (isOnTimerInvokeHandler) {
            collectMarkerFromMethod(result, method, file, onTimerMethodMarkerType)
        }

        if (isGeneratorHandler) {
            collectMarkerFromMethod(result, method, file, generatorMethodMarkerType)
        }
    }

    private fun createInvokerMarker(
        method: UMethod,
        type: MarkerType
    ): LineMarkerInfo<PsiElement>? {
        // If the method has no anchor with source PSI, no marker is made.
        val element = method.uastAnchor?.sourcePsi ?: return null

        return LineMarkerInfo(
            element,
            element.textRange,
            AllIcons.Actions.Undo,
            type.tooltip,
            type.navigationHandler,
            GutterIconRenderer.Alignment.LEFT,
            { type.tooltip.`fun`(element) })
    }

}
