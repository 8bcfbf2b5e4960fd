/*
 * Builds the top node of the CUBA project view and lists its sections as children. The project's
 * client flags and platform version decide which optional sections appear. Sections are always
 * added in the same order. Each one receives the current child count as its weight, so an omitted
 * optional section lowers the weights of every section after it.
 */
package com.telsaria.studio.intellij.ui.cubatree

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.intellij.ui.cubatree.datamodel.DataModelSection
import com.telsaria.studio.intellij.ui.cubatree.genericui.GenericUiSection
import com.telsaria.studio.intellij.ui.cubatree.middleware.MiddlewareSection
import com.telsaria.studio.intellij.ui.cubatree.polymer.FrontendUiSection
import com.telsaria.studio.intellij.ui.cubatree.project.ProjectSection
import com.telsaria.studio.intellij.ui.cubatree.project.SourcesSection
import com.telsaria.studio.intellij.ui.cubatree.restapi.RestApiSection
import com.telsaria.studio.intellij.ui.cubatree.security.SecuritySection
import com.telsaria.studio.intellij.ui.cubatree.urls.UrlsSection
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.util.PlatformIcons
import java.util.ArrayList

class CubaViewProjectNode(project: Project, private val cubaSettings: CubaViewSettings) : ProjectViewProjectNode(project, cubaSettings) {

    override fun getChildren(): Collection<AbstractTreeNode<*>> {
        // Gives an empty tree for a disposed project, before StudioProject is looked up.
        if (myProject.isDisposed) {
            return emptyList()
        }
        val studioProject = StudioProject.getInstance(myProject)
        // Seven is only the starting capacity; with every optional section present there are nine
        // children.
        val children = ArrayList<AbstractTreeNode<*>>(7)
        // Weight is the index at insertion. For example, with no web or front client but REST
        // visible on 7.2+, the weights are Project 0, DataModel 1, Middleware 2, RestApi 3,
        // Security 4, Sources 5, Urls 6.
        children.add(ProjectSection(myProject, cubaSettings, children.size))
        children.add(DataModelSection(myProject, cubaSettings, children.size))
        children.add(MiddlewareSection(myProject, cubaSettings, children.size))
        if (studioProject.isWebClient) {
            children.add(GenericUiSection(myProject, cubaSettings, children.size))
        }
        if (studioProject.isFrontClient) {
            children.add(FrontendUiSection(myProject, cubaSettings, children.size))
        }
        if (isVisibleRestApi(studioProject)) {
            children.add(RestApiSection(myProject, cubaSettings, children.size))
        }
        if (PlatformVersion.platform_7_2_plus(myProject)) {
            children.add(SecuritySection(myProject, cubaSettings, children.size))
        }
        children.add(SourcesSection(myProject, cubaSettings, children.size))
        children.add(UrlsSection(myProject, cubaSettings, children.size))

        return children
    }

    /**
     * On 7.1+ the REST section appears when any base project has isRestApi set. On older platforms
     * it appears when the project has a web client or a portal.
     */
    private fun isVisibleRestApi(studioProject: StudioProject): Boolean {
        if (PlatformVersion.platform_7_1_plus(studioProject.getProject())) {
            return studioProject.allBaseProjects().stream().anyMatch { it.isRestApi }
        } else {
           return studioProject.isWebClient || studioProject.isPortal
        }
    }

    /**
     * Shows the IDE project icon with the project's own name.
     */
    override fun update(presentation: PresentationData) {
        presentation.setIcon(PlatformIcons.PROJECT_ICON)
        presentation.setPresentableText(myProject.name)
    }

}
