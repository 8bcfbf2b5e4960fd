/*
 * Builds an editable MenuItemModel tree from PSI menu items and writes edits back to the PSI menu.
 * When the menu file is composite, the items of every base project's menus are merged in first.
 * The project's own items then follow, each placed by its insertBefore or insertAfter anchor.
 * copyBaseItems turns a merged tree into plain project-owned items. commit, run inside a write
 * command, replaces the real root's submenus with the top-level non-base items.
 */
package com.telsaria.studio.backend.md

import com.google.common.base.Strings
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.backend.model.menu.MenuItem
import com.telsaria.studio.backend.model.menu.MenuItemModel
import com.telsaria.studio.backend.model.menu.PsiMenuItem
import com.telsaria.studio.backend.util.SearchHelper
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlFile

class MenuController(private val project: Project) {

    /**
     * Merging always includes base menus here. Clearing isBase and both anchors on every node
     * makes the whole copy, base items included, the project's own unanchored items.
     */
    fun copyBaseItems(rootItem: PsiMenuItem): MenuItemModel {
        val model = buildAggregatedModel(rootItem, true)
        model.traverse { item: MenuItem ->
            item.isBase = false
            item.insertAfter = null
            item.insertBefore = null
            true
        }
        return model
    }

    fun buildAggregatedModel(rootItem: PsiMenuItem): MenuItemModel {
        return buildAggregatedModel(rootItem, isComposite(rootItem))
    }

    fun buildAggregatedModel(rootItem: PsiMenuItem, composite: Boolean): MenuItemModel {
        val model = MenuItemModel(MenuItem.MenuItemType.MENU)
        if (composite) {
            // Base menus are added before the project's items so that project anchors can find
            // base entries by name.
            for (baseProject in StudioProject.getInstance(project).allBaseProjects()) {
                // Every base project is cast to BaseProject, so any other implementation throws
                // ClassCastException.
                for (config in (baseProject as BaseProject).menus) {
                    buildAggregatedModel(model, config.root.submenus)
                }
            }
        }

        val submenus = rootItem.submenus
        buildAggregatedModel(model, submenus)

        return model
    }

    /**
     * Returns true only when this file's resource path, minus its first character, is listed in
     * cuba.menuConfig and that property has more than one value. For example, with values
     * ["a/menu.xml", "b/web-menu.xml"] and path "/b/web-menu.xml", the result is true; with only
     * one value it is false.
     */
    fun isComposite(rootItem: PsiMenuItem): Boolean {
        val psiFile = rootItem.configItem.xmlElement?.containingFile
        // Items without an XML element, or from a file that is not XML, are never composite.
        if (psiFile !is XmlFile) return false

        val config = MenuConfigLoader.getInstance(project).createConfig(psiFile)
        // substring(1) throws on an empty resource path.
        val prop = SearchHelper.getInstance(project).getResourcePath(psiFile).substring(1)

        val cubaModule = config.getCubaModule()

        val properties = AppPropertiesFacade.getInstance(project).getProperties(
                cubaModule, "cuba.menuConfig"
        )

        return properties.contains(prop) && properties.size > 1
    }

    private fun buildAggregatedModel(parentNode: MenuItem, items: List<PsiMenuItem>) {
        items.forEach { item ->
            val baseBefore = !Strings.isNullOrEmpty(item.insertBefore)
            val insertBaseName = if (baseBefore) item.insertBefore else item.insertAfter
            // The anchor is searched through the whole subtree under parentNode, so an item can
            // land inside a nested submenu. Items placed earlier in this loop can also serve as
            // anchors.
            var insertPlaceNode = insertBaseName?.let { parentNode.findNodeRecursive(it) }
            if (insertBaseName != null && insertPlaceNode != null) {
                // The anchor's parent must be a MenuItemModel, or the cast throws.
                val parent = insertPlaceNode.parent as MenuItemModel
                // If the anchor sits at index 2, insertBefore inserts at 2 and insertAfter at 3.
                var index = parent.getIndex(insertPlaceNode)
                if (!baseBefore) {
                    index++
                }
                val modelItem = MenuItemModel.copyOf(item)
                parent.addItem(index, modelItem)
            } else {
                val modelItem: MenuItem = MenuItemModel.copyOf(item)
                val parent = parentNode as MenuItemModel
                parent.addItem(modelItem)
            }

        }
    }

    fun commit(menuItemModel: MenuItemModel, realItemRoot: PsiMenuItem) {
        WriteCommandAction.writeCommandAction(project).withName("Save Menu").run<RuntimeException> {
            val items = ArrayList<MenuItem>()
            menuItemModel.traverse { item: MenuItem ->
                if (item === menuItemModel) {
                    return@traverse true
                }

                val parent = item.parent
                if (!item.isBase) {
                    // Every non-root node is assumed to have a parent. For the chain root, base A,
                    // own B, own C: B is collected because A is base, while C is skipped because
                    // its parent B is not base.
                    if (parent !== menuItemModel && !parent!!.isBase) {
                        return@traverse true
                    }
                    items.add(item)
                }
                true
            }

            // The collected items, in traversal order, replace the real root's submenus in one
            // step inside the "Save Menu" command.
            realItemRoot.updateSubMenus(items)
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): MenuController {
            return ServiceManager.getService(project, MenuController::class.java)
        }
    }
}
