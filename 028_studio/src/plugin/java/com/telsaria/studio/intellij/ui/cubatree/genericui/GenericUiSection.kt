/*
 * Builds the generic UI node of the project tree from three fixed child sections plus a web menu
 * node, which is added only when exactly one web menu file is found. The menu files come from the
 * "cuba.menuConfig" property of the main web module. They are searched again on every getChildren
 * and containsImpl call rather than cached. The fixed children are created once with the section
 * and are shared by both methods.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui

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

class GenericUiSection(project: Project,
                       viewSettings: ViewSettings,
                       weight: Int) : CubaSection(
        project,
        CubaTreeBundle.message("GenericUi.name"),
        viewSettings,
        weight,
        CubaIcons.Tree.GenericUi) {

    /**
     * Created once at construction and reused as the whole child list when there is no single menu
     * file, so the same instances appear in every rebuild.
     */
    private val constantChildren = listOf(
            MainMessagePackSection(myProject, settings),
            ScreensSection(myProject, settings),
            ThemesSection(myProject, settings)
    )

    private val cubaModuleManager = CubaModuleManager.getInstance(myProject)
    /**
     * Computed once when the section is built, so it reflects the web root modules as they were at
     * that moment.
     */
    private val moduleScope = cubaModuleManager.getRootModulesScope(CubaModule.WEB)
    private val searchHelper = SearchHelper.getInstance(myProject)

    override fun getChildren(): Collection<AbstractTreeNode<*>> {
        val webMenuNode = createWebMenuNode()
        // For example, one menu file gives four children with the menu first, while zero or two
        // files give only the three fixed sections.
        return if(webMenuNode != null) {
            // The capacity of 4 fits one menu node plus the three fixed children.
            ArrayList<AbstractTreeNode<*>>(4).also {
                it.add(webMenuNode)
                it.addAll(constantChildren)
            }
        } else {
            constantChildren
        }
    }

    /**
     * A file belongs here if it is a menu file found through "cuba.menuConfig" within the web root
     * modules scope, or if any constant child contains it.
     */
    override fun containsImpl(file: VirtualFile): Boolean {
        // The scope check comes first, so the file search runs only for files inside the web root
        // modules scope; any other file is tested only against the fixed children.
        return (moduleScope.accept(file)
                && findWebMenuFiles().any { it.virtualFile == file })
                || constantChildren.any { it.contains(file) }
    }

    private fun createWebMenuNode(): WebMenuNode? {
        val files = findWebMenuFiles()
        // A menu node is made only for exactly one match; duplicates and absence are both logged
        // and give no node.
        return when {
            files.size == 1 -> WebMenuNode(myProject, files[0], settings)
            files.size > 1 -> {
                CubaNotificationsManager.showLogOnlyNotification("Found multiple web menus")
                null
            }
            else -> {
                CubaNotificationsManager.showLogOnlyNotification("Web menu not found")
                null
            }
        }
    }

    private fun findWebMenuFiles() =
            searchHelper.findXmlConfigFiles(cubaModuleManager.getModuleMain(CubaModule.WEB), "cuba.menuConfig", false)

}
