/*
 * Adapts a DOM menu configuration element to the MenuItem model, so editors can read and change
 * menu XML through ordinary properties. Most scalar properties go through DomApiProperty, which
 * reads an attribute's value and removes the attribute when it is written blank, false or null.
 * Wrappers come from create, which caches one instance per XML tag; submenus and parent build
 * their wrappers through it. The params and permissions setters and updateSubMenus reconcile in
 * place: existing children that match are updated, unmatched ones are undefined and new ones are
 * appended.
 */
package com.telsaria.studio.backend.model.menu

import com.telsaria.studio.backend.dom.menu.MenuConfigItem
import com.telsaria.studio.backend.dom.menu.MenuConfigItemBase
import com.telsaria.studio.backend.dom.menu.SubMenuConfigItem
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.FileIndexFacade
import com.intellij.openapi.util.Computable
import com.intellij.psi.xml.XmlTag
import com.intellij.util.xml.GenericAttributeValue
import com.intellij.util.xml.DomManager
import kotlin.jvm.JvmStatic
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The constructor is private, so instances come only from create.
 */
class PsiMenuItem private constructor(val configItem: MenuConfigItemBase) : MenuItem() {
    /**
     * Resolved once, when the wrapper is built, from the containing file's virtual file; it is
     * null when the element has no XML element or file.
     */
    val module: Module? = configItem.xmlElement?.containingFile?.let {
        FileIndexFacade.getInstance(configItem.manager.project).getModuleForFile(it.virtualFile)
    }

    val tag: XmlTag? = configItem.xmlTag

    override var description: String? by DomApiProperty(configItem.description)

    override var caption: String? by DomApiProperty(configItem.caption)

    /**
     * This is a plain field copied at construction rather than a delegate, so assigning it does
     * not write the XML.
     */
    override var packageName: String? = configItem.packageName

    override var icon: String? by DomApiProperty(configItem.icon)

    override var styleName: String? by DomApiProperty(configItem.styleName)

    override var id: String? by DomApiProperty(configItem.id)

    override var insertBefore: String? by DomApiProperty(configItem.insertBefore)

    override var insertAfter: String? by DomApiProperty(configItem.insertAfter)

    override val submenus: List<PsiMenuItem>
        get() {
            return if (configItem is SubMenuConfigItem)
                // Children whose create returns null, because they have no XML tag, are dropped by
                // mapNotNull.
                configItem.allItems.mapNotNull { PsiMenuItem.create(it) }
            else
                emptyList()
        }

    override val parent: MenuItem?
        get() {
            val parent = configItem.parent
            // Only a parent that is itself a menu config element is wrapped; any other parent
            // gives null.
            return if (parent is MenuConfigItemBase) PsiMenuItem.create(parent) else null
        }

    /**
     * The lambda form delays the cast to MenuConfigItem until the property is read or written.
     * These properties therefore only work on plain menu items, not on submenus or separators.
     */
    override var bean: String? by DomApiProperty {
        (configItem as MenuConfigItem).bean
    }

    override var beanMethod: String? by DomApiProperty {
        (configItem as MenuConfigItem).beanMethod
    }

    override var fqn: String? by DomApiProperty {
        (configItem as MenuConfigItem).className
    }

    override var shortcut: String? by DomApiProperty {
        (configItem as MenuConfigItem).shortcut
    }

    override var screen: String? by DomApiProperty {
        (configItem as MenuConfigItem).screen
    }

    override var openType: MenuItem.OpenType? by DomApiProperty {
        (configItem as MenuConfigItem).openType
    }

    override var resizable: Boolean? by DomApiProperty {
        (configItem as MenuConfigItem).resizable
    }

    // Items from read-only files (e.g. libraries) are treated as base items
    override val isBase: Boolean = configItem.xmlTag?.containingFile?.let{ !it.isWritable } ?: true

    /**
     * Branch order decides the type. Separators and submenus are checked before the cast. An item
     * with both className and bean set counts as CLASS, and one with none of them counts as
     * SCREEN.
     */
    override val type: MenuItem.MenuItemType
        get() {
            return when {
                configItem.isSeparator -> MenuItem.MenuItemType.SEPARATOR
                configItem is SubMenuConfigItem -> MenuItem.MenuItemType.MENU
                (configItem as MenuConfigItem).className.exists() -> MenuItem.MenuItemType.CLASS
                configItem.bean.exists() || configItem.beanMethod.exists() -> MenuItem.MenuItemType.BEAN
                else -> MenuItem.MenuItemType.SCREEN
            }
        }

    override var params: List<Param>
        get() {
            val params = (configItem as MenuConfigItem).params
            return params.map { ParamPsi(it) }
        }
        set(value) {
            val menuItem = configItem as MenuConfigItem

            // Incoming params are keyed by name, so with duplicate names the last one wins.
            // Example: existing a=1,b=2 and incoming b=3,c=4 give a undefined, b set to 3, and c
            // appended.
            val valueParams = value.map { it.name to it.value }.toMap()
            val params = menuItem.params

            val mutableValue = valueParams.toMutableMap()

            for (param in params) {
                val name = param.name.value
                if (mutableValue.containsKey(name)) {
                    param.value.value = mutableValue[name]
                    mutableValue.remove(name)
                } else {
                    param.undefine()
                }
            }

            for (newParam in mutableValue) {
                val param = menuItem.addParam()
                param.name.value = newParam.key
                param.value.value = newParam.value
            }
            // New params are appended at the end, possibly after the permissions tag, so that tag
            // is moved back below them.
            movePermissionsTagDown()
        }

    override var permissions: List<Permission>
        get() {
            val permissions = (configItem as MenuConfigItem).permissions
            return permissions.permissions.map { PermissionPsi(it) }
        }
        set(value) {
            // Incoming permissions are keyed by target, with the last duplicate winning; existing
            // entries are matched on target and only their type is rewritten.
            val valueMap = value.map { it.target to it }.toMap()
            val target = valueMap.toMutableMap()
            val permissionsTag = (configItem as MenuConfigItem).permissions
            val permissions = permissionsTag.permissions
            for (permission in permissions) {
                val target1 = permission.target.value
                if (target.containsKey(target1)) {
                    // The containsKey check just above ensures this lookup finds an entry.
                    permission.type.value = target[target1]!!.type
                    target.remove(target1)
                } else {
                    permission.undefine()
                }
            }
            for (newPermission in target) {
                val newPermission1 = permissionsTag.addPermission()
                newPermission1.target.value = newPermission.key
                newPermission1.type.value = newPermission.value.type
            }
            movePermissionsTagDown()
        }

    // Keeps the permissions tag after the last param tag
    private fun movePermissionsTagDown() {
        val menuItem = configItem as MenuConfigItem
        val permissionsList = menuItem.permissions

        // Nothing moves unless both the item and its permissions tag exist and at least one param
        // is present.
        if (menuItem.exists() && permissionsList.exists()) {
            val menuTag = menuItem.xmlTag
            val params = menuItem.params
            if (!params.isEmpty()) {
                val param = params[params.size - 1]
                val permissions = permissionsList.xmlTag!!
                // addAfter inserts a copy of the permissions tag after the last param, so the
                // original is then deleted to leave a single tag.
                menuTag!!.addAfter(permissions, param.xmlTag)
                permissions.delete()
            }
        }
    }

    /**
     * Copies the fields that apply to item's type; the assertion expects both items to already
     * have the same type.
     */
    override fun copyFrom(item: MenuItem) {
        assert(item.type == type)

        id = item.id
        caption = item.caption
        description = item.description
        icon = item.icon
        insertBefore = item.insertBefore
        insertAfter = item.insertAfter
        styleName = item.styleName

        // Menus and separators are not MenuConfigItem, and the shortcut delegate would fail its
        // cast on them.
        if (item.type != MenuItem.MenuItemType.MENU && item.type != MenuItem.MenuItemType.SEPARATOR) {
            shortcut = item.shortcut
        }
        when (item.type) {
            MenuItem.MenuItemType.CLASS -> fqn = item.fqn
            MenuItem.MenuItemType.BEAN -> {
                bean = item.bean
                beanMethod = item.beanMethod
            }
            MenuItem.MenuItemType.SCREEN -> {
                screen = item.screen
                openType = item.openType
                // Params and permissions are copied only for SCREEN items.
                params = item.params
                permissions = item.permissions
            }
            // Submenus are merged recursively rather than replaced.
            MenuItem.MenuItemType.MENU -> updateSubMenus(item.submenus)
            else -> {
            }
        }
    }

    @JvmOverloads
    fun addSubMenu(item: MenuItem, index: Int = submenus.size): PsiMenuItem {
        val createdConfigItem: MenuConfigItemBase = if (item.isSeparator) {
            (configItem as SubMenuConfigItem).addSeparator(index)
        } else if (item.isSubMenu) {
            (configItem as SubMenuConfigItem).addSubMenu(index)
        } else {
            // The attribute that decides the type is set before copyFrom runs, so the new
            // element's type matches item and copyFrom's assertion holds.
            val menuItem = (configItem as SubMenuConfigItem).addMenuItem(index)
            if (item.isBean()) {
                menuItem.bean.value = item.bean
                menuItem.beanMethod.value = item.beanMethod
            } else if (item.isClass()) {
                menuItem.className.value = item.fqn
            } else if (item.isScreen) {
                menuItem.screen.value = item.screen
            }
            menuItem
        }

        // This relies on the newly added element already having an XML tag.
        val menuItem = create(createdConfigItem)!!
        menuItem.copyFrom(item)

        return menuItem
    }

    fun removeSubMenu(targetItem: PsiMenuItem) {
        val subMenuConfigItem = configItem as? SubMenuConfigItem
        if (subMenuConfigItem != null) {
            // Only a direct child of this menu is removed; any other item is ignored.
            if (subMenuConfigItem.allItems.contains(targetItem.configItem)) {
                targetItem.configItem.undefine()
            }
        }
    }

    /**
     * Merges in order, matching on itemIdentifier and type. Example: current [A,B,C] and incoming
     * [B,D] undefine A and update B; while looking for D, C is dropped without a match, so D is
     * added at the end.
     */
    fun updateSubMenus(submenus: List<MenuItem>) {
        val currentSubmenus = this.submenus.toMutableList()

        for (item in submenus) {
            // Drops existing submenus until one matches the incoming item
            var existedPsi: PsiMenuItem? = null
            while (currentSubmenus.isNotEmpty()) {
                val existedItem = currentSubmenus.first()
                currentSubmenus.removeAt(0)

                if (existedItem.itemIdentifier != item.itemIdentifier || existedItem.type != item.type) {
                    existedItem.configItem.undefine()
                } else {
                    existedPsi = existedItem
                    break
                }
            }

            if (existedPsi != null) {
                existedPsi.copyFrom(item)
            } else {
                // Any unmatched earlier entries have already been removed, so appending keeps the
                // new item after the ones that matched.
                addSubMenu(item)
            }
        }
        // Existing submenus with no match in the incoming list are removed.
        for (psi in currentSubmenus) {
            psi.configItem.undefine()
        }
    }

    companion object {
        @JvmStatic
        fun create(item: MenuConfigItemBase): PsiMenuItem? {
            val xmlTag = item.xmlTag
            return if (xmlTag != null) {
                // The cache is keyed by the tag, and on a cache miss the DOM element is looked up
                // again from that tag.
                MetadataUtil.raPsiCached(xmlTag, Computable {
                    PsiMenuItem(DomManager.getDomManager(xmlTag.project).getDomElement(xmlTag) as MenuConfigItemBase)
                })
            } else {
                null
            }
        }
    }

    /**
     * The supplier form resolves the attribute on each access. The second constructor wraps a
     * fixed attribute value.
     */
    private class DomApiProperty<T>(val genericAttributeValue: () -> GenericAttributeValue<T>) : ReadWriteProperty<Any, T?> {
        constructor(genericAttributeValue: GenericAttributeValue<T>) : this({ genericAttributeValue })

        override fun getValue(thisRef: Any, property: KProperty<*>): T? {
            return genericAttributeValue().value
        }

        // Blank strings, false and null remove the attribute
        override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
            // && binds tighter than ||, so "" or "  ", false and null all undefine the attribute.
            // As a result, resizable=false is stored as a missing attribute and reads back as
            // null.
            if (value is String && value.isBlank() || value is Boolean && !value || value == null) {
                genericAttributeValue().undefine()
            } else {
                genericAttributeValue().value = value
            }
        }

    }


}
