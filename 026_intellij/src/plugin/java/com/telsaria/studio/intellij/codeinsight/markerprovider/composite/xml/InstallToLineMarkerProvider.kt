/*
 * Links a `column` tag under `columns` to controller methods installed on it. It builds a target
 * string from the grandparent's id and the column id, then asks `WindowDescriptorService` for the
 * controllers of the tag's screen. `InstalledMethodsUtils.findMethodsByTo` is searched for that
 * target in each controller. All matches are merged into a single marker on the column's `id`
 * attribute.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite.xml

import com.telsaria.studio.backend.util.CubaConstants
import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker
import com.telsaria.studio.intellij.codeinsight.XmlTagLineMarkerProvider
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.icons.AllIcons
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag

class InstallToLineMarkerProvider : XmlTagLineMarkerProvider() {

    override fun doCollectSlowLineMarker(xmlTag: XmlTag, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        collect(xmlTag, result)
    }

    fun collect(tag: XmlTag, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        val file = tag.containingFile
        // File type and project checks run first, so tags in non-XML files or non-CUBA projects
        // stop here.
        if ((file !is XmlFile) || !CubaConstants.isCubaProject(tag.project)) {
            return
        }

        if (tag.localName != "column") {
            return
        }

        val columnId = tag.getAttributeValue("id") ?: return

        val columnsTag = tag.parentTag ?: return
        if (columnsTag.localName != "columns") {
            return
        }

        // The grandparent is the component owning the columns. Example: a component with id
        // `orders` and a column with id `total` give the target `orders.total`.
        val componentId = columnsTag.parentTag?.getAttributeValue("id") ?: return

        val descriptorService = WindowDescriptorService.getInstance(tag.project)
        val installToTarget = "$componentId.$columnId"

        // `flatMap` merges matches from every controller, so methods spread over several
        // controllers end up in one marker.
        val methods = descriptorService.getAllControllers(tag)
            .flatMap { InstalledMethodsUtils.findMethodsByTo(it, installToTarget) }

        // If no controller has a method for the target, no marker is added.
        if (methods.isNotEmpty()) {
            result.add(SimpleLineMarker.create(tag.getAttribute("id"), AllIcons.Nodes.MethodReference, "Navigate to method", methods))
        }
    }
}
