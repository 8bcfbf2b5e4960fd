/*
 * Builds an editable menu model from a project's menu XML and writes edits back.
 * buildAggregatedModel copies PsiMenuItem entries into a MenuItemModel tree. When the file is one
 * of several configured menu files, it first takes in each base project's menus. It then merges
 * the project's own items by their insertBefore or insertAfter anchors. commit walks the edited
 * model and hands the project's own top-level items back to the PSI root inside a write command.
 */
package com.telsaria.studio.backend.md

import com.google.common.base.Strings
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.menu.MenuItem
import com.telsaria.studio.backend.model.menu.MenuItemModel
import com.telsaria.studio.backend.model.menu.PsiMenuItem
import com.telsaria.studio.backend.util.SearchHelper
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlFile
import com.intellij.util.Processor
import com.intellij.util.ThrowableRunnable
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

class MenuController(private val project: Project,
                     private val studioProject: StudioProject,
                     private val propertiesFacade: AppPropertiesFacade) {

    /**
     * Returns a new MENU root holding copies of the items; when composite is omitted it is worked
     * out by isComposite.
     */
    @JvmOverloads
    fun buildAggregatedModel(rootItem: PsiMenuItem, composite: Boolean = isComposite(rootItem)): MenuItemModel {

        val modelRootNode = MenuItemModel(MenuItem.MenuItemType.MENU)
        if (composite) {
            // menus of base projects come first, the project's own items are merged into them
            val allLibAndBaseProjects = studioProject.allBaseProjects()
            for (baseProject in allLibAndBaseProjects) {
                val menuConfigs = baseProject.getMenus()
                for (config in menuConfigs) {
                    // The config's root is the plug-in's MenuItem: its element is read as a PsiMenuItem here.
                    buildAggregatedModel(modelRootNode, PsiMenuItem.create(config.getRoot().configItem)?.submenus.orEmpty())
                }
            }
            buildAggregatedModel(modelRootNode, rootItem.submenus)
        } else {
            buildAggregatedModel(modelRootNode, rootItem.submenus)
        }
        return modelRootNode
    }

    fun isComposite(rootItem: PsiMenuItem): Boolean {
        val xmlElement = rootItem.configItem.xmlElement
        val xmlFile = xmlElement?.containingFile as? XmlFile

        if (xmlFile != null) {
            val config = MenuConfigLoader.getInstance(project).createConfig(xmlFile)
            // The resource path without its first character must be listed in the module's
            // cuba.menuConfig property, and the property must list more than one file; two listed
            // configs that include this one give true, a single listed config gives false.
            val path = SearchHelper.getInstance(project).getResourcePath(xmlFile).substring(1)
            val configs = propertiesFacade.getProperties(config.cubaModule, "cuba.menuConfig")
            return configs.contains(path) && configs.size > 1
        }
        return false
    }

    private fun buildAggregatedModel(parentNode: MenuItem, items: List<PsiMenuItem>) {
        for (item in items) {
            var before: Boolean
            val newPositionId: String?

            if (!Strings.isNullOrEmpty(item.insertBefore)) {
                newPositionId = item.insertBefore
                before = true
            } else {
                newPositionId = item.insertAfter
                before = false
            }

            var nodeToModify: MenuItem? = null
            if (newPositionId != null) {
                // The anchor is searched anywhere under parentNode, including items merged earlier
                // in this loop, so later items may anchor on earlier ones.
                nodeToModify = parentNode.findNodeRecursive(newPositionId)

                if (nodeToModify != null) {
                    val parent = (nodeToModify.parent as MenuItemModel?)!!

                    var newPos = parent.getIndex(nodeToModify)

                    // Inserting after means one past the anchor: an anchor at index 2 puts the
                    // copy at index 3.
                    if (!before) {
                        newPos++
                    }

                    val copy = MenuItemModel.copyOf(item)
                    parent.addItem(newPos, copy)
                    continue
                }
            }

            val clone = MenuItemModel.copyOf(item)
            (parentNode as MenuItemModel).addItem(clone)
        }
    }

    fun commit(menuItemModel: MenuItemModel, realItemRoot: PsiMenuItem) {
        WriteCommandAction.writeCommandAction(project).withName("Save Menu").run(ThrowableRunnable<RuntimeException> {

            // only the project's own items directly under the root or under a base item are saved
            val itemsToSave = arrayListOf<MenuItem>()
            // The processor always returns true, so every node is visited; the root itself is
            // skipped, and items are collected in depth-first pre-order.
            menuItemModel.traverse(Processor {
                if (it === menuItemModel) {
                    return@Processor true
                }
                val parent = it.parent
                if (!it.isBase
                        && (parent === menuItemModel || parent!!.isBase)) {
                    itemsToSave.add(it)
                }
                return@Processor true
            })
            realItemRoot.updateSubMenus(itemsToSave)
        })
    }

    companion object {

        /**
         * Fetched as a project-level service, so callers share one instance per project.
         */
        @JvmStatic
        fun getInstance(project: Project): MenuController {
            return ServiceManager.getService(project, MenuController::class.java)
        }
    }
}
