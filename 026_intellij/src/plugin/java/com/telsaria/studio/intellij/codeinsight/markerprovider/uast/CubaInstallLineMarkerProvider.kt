/*
 * Adds gutter icons to methods of screen controller classes that carry the Install annotation,
 * linking each method to the XML tags it is installed into. doCollectSlowLineMarkers turns the PSI
 * elements into UAST methods and filters them by controller class, by the annotation's "to" value
 * and by target kind. findTags then walks the controller's descriptor XML files through
 * WindowDescriptorService and collects the matching tags. createLineMarker turns a non-empty tag
 * list into a navigation marker on the method.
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
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.ConstantFunction
import com.intellij.util.Processor
import javax.swing.Icon
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getContainingUClass
import org.jetbrains.uast.toUElement

/**
 * Search for methods that annotated with @Install
 */
class CubaInstallLineMarkerProvider : CubaLineMarkerProvider() {

    /**
     * Created once per provider and reused for every descriptor file that findTags searches.
     */
    private val descriptorElementSearch = WindowDescriptorElementSearch()

    override fun doCollectSlowLineMarkers(elements: List<PsiElement>,
                                          result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        // distinct ensures a method reached from several input elements gets only one marker.
        elements.asSequence()
                .map { it.toUElement() }
                .filterIsInstance<UMethod>()
                .distinct()
                .forEach {
                    val uc = it.getContainingUClass() ?: return@forEach
                    if (!CubaWindows.isScreenController(uc.javaPsi)) {
                        return@forEach
                    }
                    val installAnnotation = it.findAnnotation("com.telsaria.cuba.gui.screen.Install") ?: return@forEach
                    // The "to" value must evaluate to a non-blank constant string, otherwise the
                    // method gets no marker.
                    val id = installAnnotation.findAttributeValue("to")?.let { expression ->
                        expression.evaluateString()
                    }?.takeIf { value ->
                        value.isNotBlank()
                    } ?: return@forEach
                    // A missing target is treated as COMPONENT, and targets other than the three
                    // listed are skipped.
                    val componentType = Target.findFromUAnnotation(installAnnotation) ?: Target.COMPONENT
                    if (componentType !in arrayOf(Target.COMPONENT, Target.DATA_CONTAINER, Target.DATA_LOADER)) {
                        return@forEach
                    }
                    // An empty list means no corresponding descriptor defines this id, so no
                    // marker is added.
                    val tags = findTags(id, componentType, uc)
                    if (tags.isNotEmpty()) {
                        val lineMarkerInfo = createLineMarker(it, tags, componentType)
                        if (lineMarkerInfo != null)
                            result.add(lineMarkerInfo)
                    }
                }
    }

    private fun createLineMarker(method: UMethod, tags: List<XmlTag>, type: Target): LineMarkerInfo<PsiElement>? {
        // The anchor's PSI element is both where the icon is placed and its navigation target;
        // without it there is no marker.
        val targetAnchor = method.uastAnchor
                                ?.sourcePsi
                                ?: return null

        // The tooltip describes only the first tag, but all found tags remain navigation targets.
        val knownTag = tags[0]
        // The markup is entity-escaped so it shows as literal text, e.g. a "button" tag with id
        // "okBtn" reads <button id="okBtn">.
        val tooltipText = String.format("&lt;%s id=&quot;%s&quot;&gt;", knownTag.name, knownTag.getAttributeValue("id"))

        // Falls back to the generic tag icon when the target kind has no icon of its own.
        return NavigationGutterIconBuilder.create(
                StudioUtils.firstNonNull(type.icon, AllIcons.Nodes.Tag) as Icon,
                ConstantFunction<PsiElement, List<XmlTag>>(tags)
        )
                .setTooltipText(tooltipText)
                .setTarget(targetAnchor)
                .setAlignment(GutterIconRenderer.Alignment.LEFT)
                .createLineMarkerInfo(targetAnchor)
    }

    private fun findTags(id: String, target: Target, controllerClass: UClass): List<XmlTag> {
        return ArrayList<XmlTag>()
            .apply {
                val screenController = controllerClass.javaPsi
                val tags = this

                val descriptorService = WindowDescriptorService.getInstance(screenController.project)
                val findTagsProcessor = object : Processor<XmlFile> {
                    // Returning true keeps the search going, so tags from every corresponding
                    // descriptor file are gathered.
                    override fun process(xmlFile: XmlFile): Boolean {
                        val componentTag = descriptorElementSearch.findReferencedElementByTarget(id, target, xmlFile)
                        if (componentTag != null)
                            tags.add(componentTag)
                        return true
                    }
                }
                descriptorService.findCorrespondingDescriptors(screenController, findTagsProcessor)
            }
    }
}
