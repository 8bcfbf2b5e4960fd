/*
 * Builds the generic UI node from three fixed sections, for the main message pack, screens and
 * themes, which are created once, plus a menu node that is rebuilt on every getChildren call. The
 * menu node comes from the web module's "cuba.menuConfig" XML files and is kept in a field.
 * containsImpl therefore only consults the node produced by the most recent getChildren call. When
 * no menu file is found, a log-only notification is shown and only the fixed sections are
 * returned.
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
import com.intellij.openapi.vfs.VirtualFile

class GenericUiSection(project: Project, viewSettings: ViewSettings, weight: Int) :
        CubaSection(project,
                CubaTreeBundle.message("GenericUi.name"),
                viewSettings,
                weight,
                CubaIcons.Tree.GenericUi) {

    private val cubaModuleManager = CubaModuleManager.getInstance(myProject)

    private val searchHelper = SearchHelper.getInstance(myProject)

    private val constantChildren = ImmutableList.of<CubaSection>(MainMessagePackSection(myProject, settings),
            ScreensSection(myProject, settings), ThemesSection(myProject, settings))

    private var webMenuNode: WebMenuNode? = null

    override fun getChildren(): Collection<AbstractTreeNode<*>> {
        // Overwritten on every call, so a menu file that disappears also clears the node that
        // containsImpl consults.
        webMenuNode = createWebMenuNode()
        return webMenuNode?.let { node ->
            ImmutableList.builder<AbstractTreeNode<*>>()
                    .add(node)
                    .addAll(constantChildren)
                    .build()
        } ?: constantChildren
    }

    /**
     * Before the first getChildren, or after one that found no menu file, the field is null and
     * only the fixed sections are asked.
     */
    override fun containsImpl(file: VirtualFile): Boolean = webMenuNode?.contains(file) == true || constantChildren.any { it.contains(file) }

    private fun createWebMenuNode(): WebMenuNode? {
        val webAppModule = cubaModuleManager.getModuleMain(CubaModule.WEB)

        val configFiles = searchHelper.findXmlConfigFiles(webAppModule, "cuba.menuConfig", false)

        return if (configFiles.isEmpty()) {
            CubaNotificationsManager.showLogOnlyNotification("Main menu not found")
            null
        } else {
            // With several config files the last one found wins, e.g. of three files the one at
            // index 2.
            WebMenuNode(myProject, configFiles[configFiles.size - 1], settings)
        }
    }
}
