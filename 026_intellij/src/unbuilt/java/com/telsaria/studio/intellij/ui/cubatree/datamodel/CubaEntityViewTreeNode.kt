/*
 * Shows one entity view, held as an XmlTag, as a leaf in the project tree. It is labelled by its
 * name attribute, with a fixed icon and location text. On navigation it opens either through the
 * config editor or through the default PSI navigation.
 */
package com.telsaria.studio.intellij.ui.cubatree.datamodel

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.su.AppStudioUtils
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.view.config.ConfigEditorProvider
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.BasePsiNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlTag

class CubaEntityViewTreeNode(project: Project, cubaView: XmlTag, viewSettings: ViewSettings) : BasePsiNode<XmlTag>(project, cubaView, viewSettings) {

    init {
        val nameAttr = cubaView.getAttribute("name")
        // myName is read once at construction and is null when the tag has no name attribute.
        myName = nameAttr?.value
    }

    override fun updateImpl(data: PresentationData) {
        // The label is read again under a read action, because PSI access needs the read lock.
        data.presentableText = ReadAction.compute<String, RuntimeException> { value.getAttributeValue("name") }
        data.setIcon(CubaIcons.Tree.EntityView)
        data.locationString = CubaTreeBundle.message("DataModel.viewname")
    }

    override fun getChildrenImpl(): Collection<AbstractTreeNode<*>> = listOf()

    override fun navigate(requestFocus: Boolean) {

        // When b() returns true, the view opens in the config editor; otherwise the base node
        // navigates to the tag.
        if (AppStudioUtils.b()) {
            ConfigEditorProvider.navigateToView(value)
        } else
            super.navigate(requestFocus)
    }
}
