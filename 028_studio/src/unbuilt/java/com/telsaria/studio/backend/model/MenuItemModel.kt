/*
 * Mutable menu tree node that implements every abstract member of MenuItem with plain fields.
 * Children are attached through addItem, which also sets their parent link. copyOf builds a new
 * node of the same type and fills it through copyFrom, which copies the shared fields and then
 * only the fields that belong to that type, recursing through submenus for MENU items.
 */
package com.telsaria.studio.backend.model

import com.telsaria.studio.backend.model.MenuItem.MenuItemType
import com.telsaria.studio.backend.model.MenuItem.OpenType
import com.telsaria.studio.backend.model.menu.Param
import com.telsaria.studio.backend.model.menu.ParamModel
import com.telsaria.studio.backend.model.menu.Permission
import com.telsaria.studio.backend.model.menu.PermissionModel

import kotlin.jvm.JvmStatic

class MenuItemModel(type: MenuItemType) : MenuItem() {
    override var id: String? = null
    override var description: String? = null
    override var icon: String? = null
    override var styleName: String? = null

    override var insertBefore: String? = null
    override var insertAfter: String? = null

    override val type: MenuItemType = type
    override var parent: MenuItem? = null

    override var bean: String? = null
    override var beanMethod: String? = null

    override var fqn: String? = null

    override var shortcut: String? = null

    override val params: MutableList<Param> = mutableListOf()

    override val permissions: MutableList<Permission> = mutableListOf()

    override var screen: String? = null

    override var openType: OpenType? = null

    override var resizable: Boolean? = false

    /**
     * Declared as a List but holding a mutable list, because addItem and removeItem cast it back
     * to MutableList; any value assigned here must therefore stay mutable.
     */
    override var submenus: List<MenuItemModel> = mutableListOf()

    fun addItem(item: MenuItemModel) {
        addItem(submenus.size, item)
    }

    /**
     * Index may be 0 through size, as with MutableList.add; the assert only runs when JVM
     * assertions are enabled.
     */
    fun addItem(index: Int, item: MenuItemModel) {
        assert(type == MenuItemType.MENU)
        (submenus as MutableList<MenuItemModel>).add(index, item)
        item.parent = this
    }

    /**
     * remove uses MenuItem.equals, so the first child with the same type and itemIdentifier is
     * removed; its parent field is left set.
     */
    fun removeItem(menuItem: MenuItemModel) {
        (submenus as MutableList<MenuItemModel>).remove(menuItem)
    }

    override fun copyFrom(item: MenuItem) {
        assert(item.type == type)
        id = item.id
        description = item.description
        icon = item.icon
        insertBefore = item.insertBefore
        insertAfter = item.insertAfter
        styleName = item.styleName

        // Shortcut is copied only for SCREEN, BEAN and CLASS items.
        if (item.type != MenuItemType.MENU && item.type != MenuItemType.SEPARATOR) {
            shortcut = item.shortcut
        }
        when (item.type) {
            MenuItemType.BEAN -> {
                bean = item.bean
                beanMethod = item.beanMethod
            }
            MenuItemType.CLASS -> {
                fqn = item.fqn
            }
            MenuItemType.SCREEN -> {
                screen = item.screen
                openType = item.openType
                resizable = item.resizable

                // Wrapped copies are appended after any params and permissions already present
                // rather than replacing them.
                params.addAll(item.params.map { ParamModel(it) })
                permissions.addAll(item.permissions.map { PermissionModel(it) })
            }
            MenuItemType.MENU -> {
                // Each child is deep-copied through copyOf and re-pointed at this node as its
                // parent.
                submenus = item.submenus.map { copyOf(it).apply {
                    parent = this@MenuItemModel
                } }.toMutableList()
            }
            else -> {
            }
        }
    }

    companion object {
        @JvmStatic
        fun copyOf(menuItem: MenuItem): MenuItemModel {
            // The new root keeps a null parent.
            return MenuItemModel(menuItem.type)
                    .apply {
                        copyFrom(menuItem)
                    }
        }
    }
}
