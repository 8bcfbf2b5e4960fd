/*
 * Adds gutter icons to screen controller methods carrying the Install annotation, linking each
 * method to the XML descriptor tags named by its "to" value. The slow pass maps each PSI element
 * up to its UAST method and handles each method once. A method must belong to a screen controller,
 * have the annotation and a non-blank constant "to" string, and resolve to a component, data
 * container or data loader target. findTags then gathers matching tags from every descriptor tied
 * to the controller. createLineMarker turns a non-empty list into a right-aligned navigation icon.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.uast

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.util.StudioUtils
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.telsaria.studio.intellij.generator.ui.Target
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.navigation.NavigationGutterIconBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlTag
import com.intellij.util.ConstantFunction
import com.intellij.util.Processor
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getContainingUClass
import org.jetbrains.uast.getUParentForIdentifier
import javax.swing.Icon

class CubaInstallLineMarkerProvider : CubaLineMarkerProvider() {

    /**
     * Shared by every findTags call; it locates one element by id and target inside a single
     * descriptor file.
     */
    internal val descriptorElementSearch = WindowDescriptorElementSearch()

    override fun doCollectSlowLineMarkers(elements: List<PsiElement>,
                                          result: MutableCollection<LineMarkerInfo<*>>) {
        // distinct drops repeats, so a method reached through more than one element gets at most
        // one marker.
        elements.asSequence()
                .map { getUParentForIdentifier(it) }
                .filterIsInstance<UMethod>()
                .distinct()
                .forEach { method ->
                    val uc = method.getContainingUClass() ?: return@forEach

                    if (!CubaWindows.isScreenController(uc.javaPsi)) return@forEach

                    val annotation = method.findAnnotation("com.telsaria.cuba.gui.screen.Install") ?: return@forEach

                    val attributeValue = annotation.findAttributeValue("to") ?: return@forEach

                    // evaluateString gives null when the value is not a constant string; a null or
                    // blank id ends handling of that method without a marker.
                    val id = attributeValue.evaluateString()
                    if (id != null && id.isNotBlank()) {
                        // When the annotation names no target, the lookup falls back to COMPONENT,
                        // so a plain install to "okBtn" is searched among components.
                        val target = Target.findFromUAnnotation(annotation)
                                ?: Target.COMPONENT
                        if (!arrayOf<Target>(Target.COMPONENT, Target.DATA_CONTAINER, Target.DATA_LOADER).contains(target)) {
                            return@forEach
                        }

                        val tags = findTags(id, target, uc)

                        // createLineMarker reads tags[0], so it is only called with a non-empty
                        // list.
                        if (tags.isNotEmpty()) {
                            createLineMarker(method, tags, target)
                                    ?.also { result.add(it) }
                        }
                    }
                }
    }

    private fun createLineMarker(method: UMethod, tags: List<XmlTag>, target: Target): LineMarkerInfo<*>? {
        // Without a source anchor no icon can be placed, so null is returned and nothing is added.
        val anchor = method.uastAnchor?.sourcePsi ?: return null

        val tag = tags[0]

        // Every found tag becomes a navigation target, but the tooltip describes only the first;
        // for a button tag with id okBtn the tooltip renders as <button id="okBtn">. The icon is
        // chosen by firstNonNull from the target's icon and a generic tag icon.
        return NavigationGutterIconBuilder.create(
                StudioUtils.firstNonNull(target.icon, AllIcons.Nodes.Tag) as Icon,
                ConstantFunction<PsiElement, MutableCollection<out PsiElement>>(tags))
                .setTooltipText(String.format("&lt;%s id=&quot;%s&quot;&gt;", tag.name, tag.getAttributeValue("id")))
                .setTarget(anchor)
                .setAlignment(GutterIconRenderer.Alignment.RIGHT)
                .createLineMarkerInfo(anchor)
    }

    private fun findTags(id: String, target: Target, controllerClass: UClass): List<XmlTag> {
        val controllerPsiClass = controllerClass.getJavaPsi()

        val tags = ArrayList<XmlTag>()
        val descriptorService = WindowDescriptorService.getInstance(controllerPsiClass.project)
        // The processor always returns true, so the search goes on through every corresponding
        // descriptor; each file contributes at most one tag.
        descriptorService.findCorrespondingDescriptors(controllerPsiClass,
                Processor { xmlFile ->
                    val element = descriptorElementSearch.findReferencedElementByTarget(id, target, xmlFile)
                    element?.also { tags.add(it) }
                    true
                })

        return tags
    }
}
