/*
 * Wraps a DOM menu element that is backed by XML PSI as a MenuItem. Its attributes are exposed as
 * delegated properties, and its child entries are exposed as wrapped submenus. Instances are built
 * only through the create extension, which rejects elements that do not exist. The params and
 * permissions setters reconcile the DOM children with a given list, then move the permissions tag
 * below the parameters. copyFrom copies fields according to the item type, and for menus it calls
 * updateSubMenus, which reuses matching children in order and adds or removes the others.
 */
package com.telsaria.studio.backend.model.menu

import com.telsaria.studio.backend.dom.menu.MenuConfigItem
import com.telsaria.studio.backend.dom.menu.MenuConfigItemBase
import com.telsaria.studio.backend.dom.menu.SubMenuConfigItem
import com.telsaria.studio.backend.model.Param
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.FileIndexFacade
import com.intellij.psi.xml.XmlTag

/**
 * A PSI based implementation of a [MenuItem]
 *
 * @see [create]
 */
class PsiMenuItem private constructor(val configItem: MenuConfigItemBase) : MenuItem() {

    companion object {
        /**
         * A creator function that wraps a [MenuConfigItemBase] from the PSI tree to a menu item
         *
         * @receiver a [MenuConfigItemBase] from the PSI tree
         *
         * @return a [PsiMenuItem], or null if the item does not exist
         */
        @JvmStatic
        fun MenuConfigItemBase.create(): PsiMenuItem? {
            // Returning null for missing elements lets callers such as submenus and parent drop
            // them with mapNotNull or a null result.
            return if (exists()) PsiMenuItem(this) else null
        }
    }

    /**
     * The XML tag that defines this menu item in the PSI tree (if any)
     */
    val tag: XmlTag? = configItem.xmlTag

    /**
     * The top module that defined this menu item (if any)
     */
    val module: Module?
        get() = configItem.xmlElement?.containingFile?.let {
            // The module is looked up from the virtual file of the containing XML file, using the
            // project of the config item. It is null when there is no XML element or no file.
            FileIndexFacade.getInstance(configItem.manager.project).getModuleForFile(it.virtualFile)
        }

    final override var description: String? by DomApiProperty(configItem.description)
    final override var icon: String? by DomApiProperty(configItem.icon)
    final override var styleName: String? by DomApiProperty(configItem.styleName)
    final override var id: String? by DomApiProperty(configItem.id)
    final override var insertBefore: String? by DomApiProperty(configItem.insertBefore)
    final override var insertAfter: String? by DomApiProperty(configItem.insertAfter)
    /**
     * Entries that are not a MenuConfigItem, such as submenus and separators, yield null here and
     * in the lambdas below.
     */
    final override var bean: String? by DomApiProperty { (configItem as? MenuConfigItem)?.bean }
    final override var beanMethod: String? by DomApiProperty { (configItem as? MenuConfigItem)?.beanMethod }
    final override var fqn: String? by DomApiProperty { (configItem as? MenuConfigItem)?.className }
    final override var shortcut: String? by DomApiProperty { (configItem as? MenuConfigItem)?.shortcut }
    final override var screen: String? by DomApiProperty { (configItem as? MenuConfigItem)?.screen }
    final override var openType: OpenType? by DomApiProperty { (configItem as? MenuConfigItem)?.openType }
    final override var resizable: Boolean? by DomApiProperty { (configItem as? MenuConfigItem)?.resizable }

    /**
     * This is computed once, at construction. It is true when no defining module could be
     * resolved.
     */
    final override val isBase: Boolean = module == null
    final override val submenus: List<PsiMenuItem>
        get() {
            // New wrappers are built on every read, so two reads never return the same instances.
            return if (configItem is SubMenuConfigItem) configItem.allItems.mapNotNull { it.create() }
            else listOf()
        }
    final override val parent: MenuItem?
        get() {
            val parent = configItem.parent
            return if (parent is MenuConfigItemBase) parent.create() else null
        }
    final override val type: MenuItemType
        get() {

            // The order of checks matters. Separators are checked first, then submenus, and any
            // other item is treated as a MenuConfigItem. A class name wins over bean attributes:
            // an item that has both reports CLASS. SCREEN is the fallback when none of these are
            // set.
            if (configItem.isSeparator) return MenuItemType.SEPARATOR
            if (configItem is SubMenuConfigItem) return MenuItemType.MENU
            if ((configItem as MenuConfigItem).className.exists()) return MenuItemType.CLASS
            if ((configItem as MenuConfigItem).bean.exists()
                || (configItem as MenuConfigItem).beanMethod.exists()) return MenuItemType.BEAN
            return MenuItemType.SCREEN

        }
    final override var params: List<Param>
        get() {
            return (configItem as MenuConfigItem).params.map { ParamPsi(it) }
        }
        set(value) {
            val module = (configItem as MenuConfigItem)
            // When names repeat, the last value wins. For example, two params named "a" with
            // values 1 and 2 produce a→2.
            val paramsMap = value.associate { it.name to it.value }.toMutableMap()
            // A matched existing param is removed from the map so it is not added again below.
            // Existing params whose names are absent from the new list are undefined.
            module.params.forEach {
                val name = it.name.value
                if (paramsMap.containsKey(name)) {
                    // update the existing parameter
                    it.value.value = paramsMap[name]
                    paramsMap.remove(name)
                } else it.undefine()
            }
            paramsMap.forEach {
                // create the new parameter
                val newParam = module.addParam()
                newParam.name.value = it.key
                newParam.value.value = it.value
            }
            // New params may be placed after the permissions tag, so the tag is moved back below
            // them.
            movePermissionsTagDown()
        }
    final override var permissions: List<Permission>
        get() {
            return (configItem as MenuConfigItem).permissions.permissions.map { PermissionPsi(it) }
        }
        set(value) {
            // Permissions are keyed by target, and null targets are allowed. When targets repeat,
            // the last permission wins.
            val permMap = value.associateByTo(mutableMapOf<String?, Permission>()) { it.target }
            val permissions = (configItem as MenuConfigItem).permissions
            permissions.permissions.forEach {
                val target = it.target.value
                if (permMap.containsKey(target)) {
                    // update the existing permission
                    it.type.value = permMap[target]!!.type
                    permMap.remove(target)
                } else it.undefine()
            }
            permMap.forEach {
                // create the new permission
                val newPerm = permissions.addPermission()
                newPerm.target.value = it.key
                newPerm.type.value = it.value.type
            }
            movePermissionsTagDown()
        }

    private fun movePermissionsTagDown() {
        val menuItem = configItem as MenuConfigItem
        // if the menu item defines the permission, move its XML tag to the end after all parameters
        val permssionsDom = menuItem.permissions
        // Nothing moves unless both the item and its permissions element exist and there is at
        // least one param.
        if (menuItem.exists() && permssionsDom.exists()) {
            val tag = menuItem.xmlTag
            val params = menuItem.params
            if (params.isNotEmpty()) {
                val lastParam = params[params.size - 1]
                val permissionsTag = permssionsDom.xmlTag
                // The permissions tag is inserted after the tag of the last param, then the
                // original is deleted so only one permissions tag remains.
                tag!!.addAfter(permissionsTag!!, lastParam.xmlTag)
                permissionsTag.delete()
            }
        }
    }

    final override fun copyFrom(item: MenuItem) {
        // The source must have the same computed type. This is checked only when JVM assertions
        // are enabled.
        assert(item.type == type)
        id = item.id
        description = item.description
        icon = item.icon
        insertBefore = item.insertBefore
        insertAfter = item.insertAfter
        styleName = item.styleName
        // Only leaf items carry a shortcut.
        if (item.type != MenuItemType.MENU && item.type != MenuItemType.SEPARATOR) shortcut = item.shortcut
        when (item.type) {
            MenuItemType.BEAN -> {
                bean = item.bean
                beanMethod = item.beanMethod
            }
            MenuItemType.CLASS -> fqn = item.fqn
            MenuItemType.SCREEN -> {
                screen = item.screen
                openType = item.openType
                // These assignments run the reconciling setters above, so existing children are
                // updated rather than replaced.
                params = item.params
                permissions = item.permissions
            }
            MenuItemType.MENU -> updateSubMenus(item.submenus)
            else -> {
            }
        }
    }

    @JvmOverloads
    fun addSubMenu(item: MenuItem, index: Int = submenus.size): PsiMenuItem {
        val createdItem =
            when {
                item.isSeparator -> (configItem as SubMenuConfigItem).addSeparator(index)
                item.isSubMenu -> (configItem as SubMenuConfigItem).addSubMenu(index)
                else -> {
                    val menuItem = (configItem as SubMenuConfigItem).addMenuItem(index)
                    // The defining attribute is set before copying, so that the type computed for
                    // the new element matches item.type and passes the assert in copyFrom.
                    if (item.isBean) {
                        menuItem.bean.value = item.bean
                        menuItem.beanMethod.value = item.beanMethod

                    } else if (item.isClass) menuItem.className.value = item.fqn
                    else if (item.isScreen) menuItem.screen.value = item.screen
                    menuItem
                }
            }
        // copy the item
        val createdPsiItem = createdItem.create()!!
        createdPsiItem.copyFrom(item)
        return createdPsiItem
    }

    fun removeSubMenu(targetItem: PsiMenuItem) {
        if (configItem is SubMenuConfigItem) {
            // Only a direct child of this menu is undefined. Any other target is ignored.
            if (configItem.allItems.contains(targetItem.configItem))
                targetItem.configItem.undefine()
        }
    }

    /**
     * This reconciles the children in order. For example, with existing [A, B, C] and new [B, C,
     * D]: for B, A is popped and undefined as a mismatch, then B matches and is updated. For C, C
     * matches. For D, the list is empty, so D is appended. The result is [B, C, D].
     */
    fun updateSubMenus(submenus: List<MenuItem>) {
        val subItems = this.submenus.toMutableList()
        submenus.forEach { item ->
            if (subItems.isNotEmpty()) {
                var subItem: PsiMenuItem? = null
                do {
                    subItem = subItems.first()
                    subItems.removeAt(0)
                    // A match needs both the same itemIdentifier and the same type. Otherwise the
                    // existing child is deleted and the search continues.
                    if (subItem.itemIdentifier != item.itemIdentifier || subItem.type != item.type) {
                        subItem.configItem.undefine()
                        subItem = null
                    }
                } while (subItem == null && subItems.isNotEmpty())
                if (subItem != null) {
                    subItem.copyFrom(item)
                    // This skips the append below and moves on to the next source item.
                    return@forEach
                }
            }
            // This is reached when no remaining existing child matched. The default index reads
            // the current child count, so the new item is appended.
            addSubMenu(item)
        }
        // undefine redundant subitems
        subItems.forEach { it.configItem.undefine() }
    }

}
