/*
 * Builds an editable menu model from a PSI menu tree and saves edits back. The public
 * buildAggregatedModel puts items into a fresh MENU model. When the menu file is one of several
 * listed in cuba.menuConfig, it first merges the submenus of every menu in all base projects, then
 * the root's own submenus. Each item goes before or after the node named by insertBefore or
 * insertAfter, or at the end of the top level. commit writes the model back inside a write
 * command. Each instance holds only the project, and getInstance makes a new one on every call.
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
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlFile
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

class MenuController(private val project: Project) {

    companion object {
        @JvmStatic
        fun getInstance(project: Project): MenuController {
            return MenuController(project)
        }
    }

    /**
     * composite defaults to isComposite(rootItem), worked out on each call; Java callers also get
     * a one-argument overload.
     */
    @JvmOverloads
    fun buildAggregatedModel(rootItem: PsiMenuItem, composite: Boolean = isComposite(rootItem)): MenuItemModel {
        val model: MenuItemModel = MenuItemModel(MenuItem.MenuItemType.MENU)

        if (composite) {
            val projects = StudioProject.getInstance(project).allBaseProjects()
            for (baseProject in projects) {
                for (config in (baseProject as BaseProject).menus) {
                    // Base-project menus are merged before the root's own items, so root items can
                    // be placed relative to nodes that come from them.
                    buildAggregatedModel(model, config.root.submenus)
                }
            }
        }

        buildAggregatedModel(model, rootItem.submenus)

        return model
    }

    fun isComposite(rootItem: PsiMenuItem): Boolean {
        val element = rootItem.configItem.xmlElement
        val file = element?.containingFile as? XmlFile ?: return false

        val config = MenuConfigLoader.getInstance(project).createConfig(file)

        // substring(1) drops the leading character of the resource path, so "/a/menu.xml" is
        // compared as "a/menu.xml".
        val filePath = SearchHelper.getInstance(project).getResourcePath(file).substring(1)

        val cubaModule = config.cubaModule

        val properties = AppPropertiesFacade.getInstance(project).getProperties(cubaModule, "cuba.menuConfig")

        // The menu is composite only when this file is listed and at least one other entry exists;
        // for ["a/menu.xml", "b/menu.xml"] this gives true.
        return properties.contains(filePath) && properties.size > 1
    }

    private fun buildAggregatedModel(parentNode: MenuItem, items: List<PsiMenuItem>) {
        for (item in items) {
            // insertBefore wins when both are set, and insertAfter is used only when insertBefore
            // is null or empty.
            val isBefore = !Strings.isNullOrEmpty(item.insertBefore)
            val insertName = if (isBefore) item.insertBefore else item.insertAfter
            val node = parentNode.findNodeRecursive(insertName)
            if (insertName != null && node != null) {
                // The anchor's parent must be a MenuItemModel; the !! throws if it has none.
                val parent = (node.parent as MenuItemModel?)!!
                var index = parent.getIndex(node)
                // An "after" insert goes one slot past the anchor, so an anchor at index 2 puts
                // the new item at 3.
                if (!isBefore)
                    index++

                parent.addItem(index, MenuItemModel.copyOf(item))
            } else {
                // With no anchor name, or a name that matches no node, the copy is added at the
                // end of parentNode's children.
                val model = MenuItemModel.copyOf(item)
                (parentNode as MenuItemModel).addItem(model)
            }
        }
    }

    fun commit(menuItemModel: MenuItemModel, realItemRoot: PsiMenuItem) {
        val runnable = MenuCommitRunnable<RuntimeException>(menuItemModel, realItemRoot)
        // The write command runs the save under the IDE's write lock as one undoable step labelled
        // "Save Menu".
        WriteCommandAction.writeCommandAction(project).withName("Save Menu").run(runnable)
    }
}
