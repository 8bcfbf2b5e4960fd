/*
 * Holds a menu item's settings in plain fields, so a menu tree can be built or copied apart from
 * its source. copyOf makes a model of the same type and fills it through copyFrom. copyFrom copies
 * only the fields that apply to that type. For menus it also copies each submenu recursively and
 * sets the copy's parent to the new item. addItem and removeItem change the submenu list in place,
 * and only addItem sets the child's parent.
 */
package com.telsaria.studio.backend.model.menu

class MenuItemModel(override val type: MenuItem.MenuItemType) : MenuItem() {
    companion object {
        @JvmStatic
        fun copyOf(menuItem: MenuItem): MenuItemModel {
            return MenuItemModel(menuItem.type).apply {
                copyFrom(menuItem)
            }
        }
    }

    override var id: String? = null
    override var description: String? = null
    override var icon: String? = null
    override var styleName: String? = null
    override var insertBefore: String? = null
    override var insertAfter: String? = null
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
    override var isBase = false

    override var submenus: List<MenuItemModel> = mutableListOf()

    /**
     * Appends at the end: with two submenus, the new item goes to index 2.
     */
    fun addItem(item: MenuItemModel) = addItem(submenus.size, item)

    fun addItem(index: Int, item: MenuItemModel) {
        // Only a menu may take children. This check runs only when JVM assertions are enabled.
        assert(type == MenuItemType.MENU)
        (submenus as MutableList<MenuItemModel>).add(index, item)
        item.parent = this
    }

    fun removeItem(menuItem: MenuItemModel) {
        (submenus as MutableList<MenuItemModel>).remove(menuItem)
    }

    override fun copyFrom(item: MenuItem) {
        assert(item.type == type)
        id = item.id
        description =  item.description
        icon = item.icon
        insertBefore = item.insertBefore
        insertAfter  = item.insertAfter
        isBase = item.isBase
        styleName = item.styleName

        if (item.type != MenuItemType.MENU && item.type != MenuItemType.SEPARATOR)
            shortcut   = item.shortcut

        when (item.type) {
            MenuItemType.CLASS -> {
                fqn = item.fqn
            }
            MenuItemType.BEAN -> {
                bean = item.bean
                beanMethod = item.beanMethod
            }
            MenuItemType.SCREEN -> {
                screen = item.screen
                openType = item.openType
                resizable = item.resizable

                // Params and permissions are appended, not replaced. Each one is copied into a
                // model object, so later edits to the source do not reach this item.
                params.addAll(item.params.map { ParamModel(it) })
                permissions.addAll(item.permissions.map { PermissionModel(it) })
            }
            MenuItemType.MENU -> {
                submenus = item.submenus
                        .map { copyOf(it).apply { this.parent = this@MenuItemModel } }
                        .toMutableList()
            }
        }
    }

}
