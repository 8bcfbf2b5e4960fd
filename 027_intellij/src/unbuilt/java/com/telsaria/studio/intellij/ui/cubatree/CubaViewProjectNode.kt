/*
 * Serves as the root node of the custom project view and rebuilds its list of top-level sections
 * on every getChildren call. Project, data model, middleware and URLs sections are always present.
 * Generic UI, frontend UI and REST API sections appear only when the StudioProject flags allow
 * them. Each section's weight is its position in the list, so list order is display order.
 */
package com.telsaria.studio.intellij.ui.cubatree

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.intellij.ui.cubatree.datamodel.DataModelSection
import com.telsaria.studio.intellij.ui.cubatree.genericui.GenericUiSection
import com.telsaria.studio.intellij.ui.cubatree.middleware.MiddlewareSection
import com.telsaria.studio.intellij.ui.cubatree.polymer.FrontendUiSection
import com.telsaria.studio.intellij.ui.cubatree.project.ProjectSection
import com.telsaria.studio.intellij.ui.cubatree.restapi.RestApiSection
import com.telsaria.studio.intellij.ui.cubatree.urls.UrlsSection
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.util.PlatformIcons

class CubaViewProjectNode(
    project: Project,
    private val cubaSettings: CubaViewSettings) : ProjectViewProjectNode(project, cubaSettings) {

    override fun getChildren(): Collection<AbstractTreeNode<*>> {
        // A disposed project yields no children, and no StudioProject lookup is made for it.
        if (myProject.isDisposed) {
            return emptyList()
        }

        val instance = StudioProject.getInstance(myProject)

        // The capacity of 7 equals the number of possible sections when every optional one is
        // present.
        val result = ArrayList<AbstractTreeNode<*>>(7)

        // result.size serves as the weight, so weights run 0, 1, 2 and so on. For example, with no
        // web client, no frontend client and no REST API, UrlsSection gets weight 3.
        result += ProjectSection(myProject, cubaSettings, result.size)
        result += DataModelSection(myProject, cubaSettings, result.size)
        result += MiddlewareSection(myProject, cubaSettings, result.size)
        if (instance.isWebClient()) {
            result += GenericUiSection(myProject, cubaSettings, result.size)
        }
        //for polymer client
        if (instance.isFrontClient()) {
            result += FrontendUiSection(myProject, cubaSettings, result.size)
        }
        if (isVisibleRestApi(instance)) {
            result += RestApiSection(myProject, cubaSettings, result.size)
        }
        result += UrlsSection(myProject, cubaSettings, result.size)
        return result
    }

    /**
     * On platform 7.1 or later, the REST API section needs a base project whose artifactGroup is
     * exactly "com.telsaria.addon.restapi". On older platforms, a web client or a portal is
     * enough.
     */
    private fun isVisibleRestApi(studioProject: StudioProject) : Boolean{
        return if (PlatformVersion.platform_7_1_plus(studioProject.project)) {
            studioProject.allBaseProjects().stream()
                .anyMatch { baseProject : BaseProject -> "com.telsaria.addon.restapi" == baseProject.artifactGroup }
        } else
            studioProject.isWebClient() || studioProject.isPortal()
    }

    override fun update(presentation: PresentationData) {
        presentation.setIcon(PlatformIcons.PROJECT_ICON)
        presentation.presentableText = myProject.name
    }
}
