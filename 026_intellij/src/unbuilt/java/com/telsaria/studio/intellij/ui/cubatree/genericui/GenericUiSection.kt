/*
 * Builds the Generic UI branch of the project tree, whose children are an optional web menu node
 * followed by three fixed subsections: MainMessagePackSection, ScreensSection and ThemesSection.
 * On every child request the menu node is recreated by searching the main WEB module for XML
 * config files under the "cuba.menuConfig" key. When nothing is found, a log-only notification is
 * shown and only the fixed subsections are returned.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui

import com.google.common.collect.ImmutableList
import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

class GenericUiSection(project: Project, viewSettings: ViewSettings, weight: Int)
    : CubaSection(project, CubaTreeBundle.message("GenericUi.name"),
                                  viewSettings, weight, CubaIcons.Tree.GenericUi) {
    private val cubaModuleManager: CubaModuleManager
            = CubaModuleManager.getInstance(myProject)
    private val searchHelper: SearchHelper
            = SearchHelper.getInstance(myProject)

    private var webMenuNode: WebMenuNode? = null

    /**
     * The three subsections are created once, together with this section, and the same instances
     * are reused on every refresh.
     */
    private val constantChildren: ImmutableList<CubaSection>
            = ImmutableList.of(MainMessagePackSection(myProject, settings),
            ScreensSection(myProject, settings),
            ThemesSection(myProject, settings))

    override fun getChildrenImpl(): Collection<AbstractTreeNode<*>> {
        // The field is overwritten on each call, so it holds the node from the latest build, or
        // null if the last search found nothing.
        webMenuNode = createWebMenuNode()
        if (webMenuNode != null) {
            return ImmutableList.builder<AbstractTreeNode<*>>()
                    .add(webMenuNode!!)
                    .addAll(constantChildren)
                    .build()
        } else {
            return constantChildren
        }
    }

    private fun createWebMenuNode() : WebMenuNode? {
        val moduleMain = cubaModuleManager.getModuleMain(CubaModule.WEB)

        val list = searchHelper.findXmlConfigFiles(moduleMain, "cuba.menuConfig", false)
        return if (list.isEmpty()) {
            CubaNotificationsManager.showLogOnlyNotification("Main menu not found")
            null
        } else {
            // When several config files match, the last one in the returned list is used; for
            // example, with three matches, list[2] becomes the menu.
            WebMenuNode(myProject, list[list.size - 1], settings)
        }
    }
}
