/*
 * Holds a menu item as plain mutable fields and builds copies of other MenuItem instances. copyOf
 * creates a model of the same type and fills it through copyFrom, which copies the shared fields
 * and then only those that belong to the item's type. For MENU items copyFrom recurses through
 * copyOf, so a whole submenu tree is deep-copied with each child's parent pointing at its new
 * owner.
 */
package com.telsaria.studio.backend.model.menu

import com.telsaria.studio.backend.model.menu.Param
import com.telsaria.studio.backend.model.menu.ParamModel

class MenuItemModel(
    override val type: MenuItem.MenuItemType
) : MenuItem() {
    companion object {
        @JvmStatic
        fun copyOf(menuItem: MenuItem): MenuItemModel {
            // The new model takes the source's type, so the type assertion in copyFrom holds.
            return MenuItemModel(menuItem.type).apply { copyFrom(menuItem) }
        }
    }
    override var id: String? = null
    override var description: String? = null
    override var caption: String? = null
    override var icon: String? = null
    override var styleName: String? = null
    override var shortcut: String? = null
    override var insertBefore: String? = null
    override var insertAfter: String? = null
    /**
     * Declared as List but given a mutable list both here and in copyFrom, which the casts in
     * addItem and removeItem depend on.
     */
    override var submenus: List<MenuItemModel> = mutableListOf()
    override var parent: MenuItem? = null
    override var bean: String? = null
    override var beanMethod: String? = null
    override var fqn: String? = null
    override val params: MutableList<Param> = mutableListOf()
    override val permissions: MutableList<Permission> = mutableListOf()
    override var screen: String? = null
    override var openType: MenuItem.OpenType? = null
    override var resizable: Boolean? = false
    override var isBase: Boolean = false
    override var packageName: String? = null

    fun addItem(item: MenuItemModel) {
        // Appends at the end, so with two children the new item goes to index 2.
        addItem(submenus.size, item)
    }

    fun addItem(index: Int, item: MenuItemModel) {
        // Only MENU items may hold children, and the assert is checked only when JVM assertions
        // are enabled.
        assert(type == MenuItem.MenuItemType.MENU)
        (submenus as MutableList<MenuItemModel>).add(index, item)
        item.parent = this
    }

    fun removeItem(menuItem: MenuItemModel) {
        (submenus as MutableList<MenuItemModel>).remove(menuItem)
    }

    override fun copyFrom(item: MenuItem) {
        assert(item.type == type)
        id = item.id
        description = item.description
        caption = item.caption
        packageName = item.packageName
        icon = item.icon
        insertBefore = item.insertBefore
        insertAfter = item.insertAfter
        isBase = item.isBase
        styleName = item.styleName

        // MENU and SEPARATOR items keep their own shortcut.
        if (item.type != MenuItem.MenuItemType.MENU && item.type != MenuItem.MenuItemType.SEPARATOR) {
            shortcut = item.shortcut
        }

        when (item.type) {
            MenuItem.MenuItemType.SCREEN -> {
                screen = item.screen
                openType = item.openType
                resizable = item.resizable
                // Params and permissions are appended as new model copies, so entries a model
                // already holds stay in place.
                params.addAll(item.params.map { ParamModel(it) })
                permissions.addAll(item.permissions.map { PermissionModel(it) })
            }
            MenuItem.MenuItemType.CLASS -> fqn = item.fqn
            MenuItem.MenuItemType.BEAN -> {
                bean = item.bean
                beanMethod = item.beanMethod
            }
            MenuItem.MenuItemType.MENU -> {
                submenus = item.submenus.map { copyOf(it).apply { parent = this@MenuItemModel } }.toMutableList()
            }
            else -> {}
        }
    }
}
