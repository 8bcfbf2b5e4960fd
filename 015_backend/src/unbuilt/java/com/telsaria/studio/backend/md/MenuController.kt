/*
 * Builds an editable MenuItemModel by merging menu configs, places each item by its insertBefore
 * or insertAfter reference, and writes the result back. Base project menus are merged when
 * isComposite finds this file listed in cuba.menuConfig along with others. copyBaseItems forces
 * that merge and detaches the copies, and commit saves a model inside a write command.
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
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlFile

class MenuController(val project: Project) {

    fun copyBaseItems(rootItem: PsiMenuItem): MenuItemModel {
        // Composite is forced so base project items are included even when isComposite would
        // return false.
        val model = buildAggregatedModel(rootItem, true)
        model.traverse {
            // Clearing base and the positioning references turns the copies into plain items of
            // this menu.
            it.base = false
            it.insertAfter = null
            it.insertBefore = null
            true
        }
        return model
    }

    @JvmOverloads
    fun buildAggregatedModel(rootItem: PsiMenuItem, composite: Boolean = isComposite(rootItem)): MenuItemModel {
        val aggregatedModel = MenuItemModel(MenuItem.MenuItemType.MENU)
        if (composite) {
            // Base menus are merged first, so the root's own items can reference base items when
            // they are positioned.
            StudioProject.getInstance(project).allBaseProjects().forEach { project ->
                project.menus.forEach { cfg ->
                    buildAggregatedModel(aggregatedModel, cfg.root.submenus)
                }
            }
        }
        val submenus = rootItem.submenus
        buildAggregatedModel(aggregatedModel, submenus)
        return aggregatedModel
    }

    // True when this menu file is listed in cuba.menuConfig together with other menu files
    fun isComposite(rootItem: PsiMenuItem): Boolean {
        val file = rootItem.configItem.xmlElement?.containingFile as? XmlFile ?: return false
        val config = MenuConfigLoader.getInstance(project).createConfig(file)
        // Drops the first character of the resource path before comparing it with the property's
        // entries.
        val thisMetadataPath = SearchHelper.getInstance(project).getResourcePath(file).substring(1)
        val properties = AppPropertiesFacade.getInstance(project).getProperties(config.cubaModule, "cuba.menuConfig")
        // A file listed alone is not composite.
        return thisMetadataPath in properties && properties.size > 1
    }

    // Places each item next to its insertBefore/insertAfter reference if found, otherwise appends it
    private fun buildAggregatedModel(parentNode: MenuItem, items: List<PsiMenuItem>) {
        for (item in items) {
            // A non-empty insertBefore wins; otherwise insertAfter is the reference.
            val insertBefore = !Strings.isNullOrEmpty(item.insertBefore)
            val refItemId = if (insertBefore) item.insertBefore else item.insertAfter
            val ref = parentNode.findNodeRecursive(refItemId)
            // With no reference, or one that is not found, the item is appended to parentNode.
            if (refItemId != null && ref != null) {
                val parent = ref.parent!!
                // The ref may sit at any depth, so the item goes into the ref's own parent; for a
                // ref at index 2, before gives 2 and after gives 3.
                val index = parent.getIndex(ref) + if (insertBefore) 0 else 1
                parent.addItem(index, MenuItemModel.copyOf(item))
            } else {
                (parentNode as MenuItemModel).addItem(MenuItemModel.copyOf(item))
            }
        }
    }

    /**
     * A write command named "Save Menu" lets MenuCommitAction change the PSI as one undoable step.
     */
    fun commit(menuItemModel: MenuItemModel, realItemRoot: PsiMenuItem) {
        WriteCommandAction.writeCommandAction(project).withName("Save Menu")
            .run(MenuCommitAction(menuItemModel, realItemRoot))
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): MenuController = project.service()
    }
}
