/*
 * Adapts a menu config DOM element, backed by an XML tag, to the MenuItem model. Simple attributes
 * are read and written through DomApiProperty delegates, while params and permissions are
 * rewritten by reconciling existing child elements against a new list. copyFrom transfers the
 * fields that fit the item's type and, for menus, syncs children through updateSubMenus. New
 * children are built with addSubMenu, which sets the attribute that decides the type before
 * calling copyFrom.
 */
package com.telsaria.studio.backend.model.menu

import com.telsaria.studio.backend.dom.menu.MenuConfigItem
import com.telsaria.studio.backend.dom.menu.MenuConfigItemBase
import com.telsaria.studio.backend.dom.menu.SubMenuConfigItem
import com.telsaria.studio.backend.model.MenuConfig
import com.telsaria.studio.backend.model.Param
import com.telsaria.studio.backend.util.DocumentUtils
import com.telsaria.studio.backend.util.DomApiProperty
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.FileIndexFacade
import com.intellij.psi.xml.XmlFile
import com.intellij.util.xml.DomManager
import com.intellij.xml.util.CollapseTagIntention

class PsiMenuItem private constructor(val configItem: MenuConfigItemBase) : MenuItem() {
    companion object {
        @JvmStatic
        fun create(item: MenuConfigItemBase): PsiMenuItem? {
            val tag = item.xmlTag ?: return null
            return MetadataUtil.raPsiCached(tag) {
                PsiMenuItem(DomManager.getDomManager(tag.project).getDomElement(tag)!! as MenuConfigItemBase)
            }
        }
    }

    val tag = configItem.xmlTag

    override var description by DomApiProperty(configItem.description)
    override var caption by DomApiProperty(configItem.caption)
    override var icon by DomApiProperty(configItem.icon)
    override var styleName by DomApiProperty(configItem.styleName)
    override var id by DomApiProperty(configItem.id)
    override var insertBefore by DomApiProperty(configItem.insertBefore)
    override var insertAfter by DomApiProperty(configItem.insertAfter)

    // resolved lazily: separators and sub menus are not MenuConfigItem
    override var bean by DomApiProperty { (configItem as MenuConfigItem).bean }
    override var beanMethod by DomApiProperty { (configItem as MenuConfigItem).beanMethod }
    override var fqn by DomApiProperty { (configItem as MenuConfigItem).className }
    override var shortcut by DomApiProperty { (configItem as MenuConfigItem).shortcut }
    override var screen by DomApiProperty { (configItem as MenuConfigItem).screen }
    override var openType by DomApiProperty { (configItem as MenuConfigItem).openType }
    override var resizable by DomApiProperty { (configItem as MenuConfigItem).resizable }

    override var isBase = false
    override var packageName: String? = null
    override var config: MenuConfig? = null

    init {
        // An item whose file belongs to no project module is marked as base.
        isBase = getModule() == null
        packageName = configItem.packageName
        // A config is only attached when the tag sits in an XML file.
        config = (configItem.xmlTag?.containingFile as? XmlFile)?.let { MenuConfig(it) }
    }

    fun getModule(): Module? {
        val xmlElement = configItem.xmlElement ?: return null
        val containingFile = xmlElement.containingFile ?: return null
        return FileIndexFacade.getInstance(configItem.manager.project)
                    .getModuleForFile(containingFile.virtualFile)
    }

    override val submenus: List<PsiMenuItem>
        get() {
            // Builds a fresh wrapper for each child on every read; children without a tag are
            // dropped by mapNotNull.
            return if (configItem is SubMenuConfigItem) {
                configItem.allItems.mapNotNull { create(it) }
            } else {
                emptyList()
            }
        }

    override val parent: MenuItem?
        get() {
            // Only a menu-item parent is wrapped; the root config element or any other parent
            // gives null.
            return configItem.parent.let { parent ->
                if (parent is MenuConfigItemBase) {
                    create(parent)
                } else {
                    null
                }
            }
        }

    override var params: List<Param>
        get() {
            return (configItem as MenuConfigItem).params.map { ParamPsi(it) }
        }
        set(params) {
            // Reconciles by name: with existing a=1, b=2 and new a=5, c=3, a is updated to 5, b is
            // undefined and c is added.
            val uParams = (configItem as MenuConfigItem).params
            val newParams = params.associate { it.name to it.value }.toMutableMap()
            uParams.forEach {
                val key = it.name.value
                if (newParams.containsKey(key)) {
                    it.value.value = newParams[key]
                    newParams.remove(key)
                } else {
                    it.undefine()
                }
            }
            newParams.forEach { (key, value) ->
                configItem.addParam().apply {
                    name.value = key
                    this.value.value = value
                }
            }
            // New params are added after the permissions tag, so it is moved back to the end.
            movePermissionsTagDown()
        }

    override var permissions: List<Permission>
        get() {
            return (configItem as MenuConfigItem).permissions.permissions.map { PermissionPsi(it, Permission.PermissionType.ENTITY_ATTR) }
        }
        set(permissions) {
            // Keyed by target, so of duplicate targets in the new list only the last one survives.
            val newPermissions = permissions.associateBy { it.target }.toMutableMap()
            val uPermissions = (configItem as MenuConfigItem).permissions
            uPermissions.permissions.forEach {
                val key = it.target.value
                if (newPermissions.containsKey(key)) {
                    it.type.value = newPermissions[key]!!.type
                    newPermissions.remove(key)
                } else {
                    it.undefine()
                }
            }
            newPermissions.forEach { (key, value) ->
                uPermissions.addPermission().apply {
                    target.value = key
                    type.value = value.type
                }
            }
            val permissionTag = uPermissions.xmlTag
            // A permissions tag left with no sub tags is deleted rather than kept empty.
            if (permissionTag != null && permissionTag.subTags.isEmpty()) {
                permissionTag.delete()
            }
            movePermissionsTagDown()
        }

    override val type: MenuItemType
        get() {
            // Separator is checked first, then sub menu. For a plain item, className wins over
            // bean or beanMethod, and an item with none of these is a screen.
            return if (configItem.isSeparator) {
                MenuItemType.SEPARATOR
            } else if (configItem is SubMenuConfigItem) {
                MenuItemType.MENU
            } else {
                val menuConfigItem = configItem as MenuConfigItem
                if (menuConfigItem.className.exists()) {
                    MenuItemType.CLASS
                } else if (menuConfigItem.bean.exists() || menuConfigItem.beanMethod.exists()) {
                    MenuItemType.BEAN
                } else {
                    MenuItemType.SCREEN
                }
            }
        }

    /**
     * Permissions tag always should be the last one
     */
    private fun movePermissionsTagDown() {
        val menuConfigItem = configItem as MenuConfigItem
        val permissions = menuConfigItem.permissions
        // Nothing to move when either the item or its permissions element is undefined.
        if (!menuConfigItem.exists() || !permissions.exists()) return
        val tag = menuConfigItem.xmlTag
        val params = menuConfigItem.params
        // Adds a copy of the permissions tag after the last param, then deletes the original. With
        // no params the tag is left where it is.
        if (params.isNotEmpty()) {
            val lastParam = params[params.size - 1]
            val permissionsTag = permissions.xmlTag
            tag!!.addAfter(permissionsTag!!, lastParam.xmlTag)
            permissionsTag.delete()
        }
    }

    override fun copyFrom(item: MenuItem) {
        // The item's type is derived from its attributes, so callers must already have set the
        // attribute that decides it (see addSubMenu).
        assert(item.type == type)
        id = item.id
        config = item.config
        description = item.description
        caption = item.caption
        icon = item.icon
        insertBefore = item.insertBefore
        insertAfter = item.insertAfter
        packageName = item.packageName
        styleName = item.styleName

        // Menus and separators have no shortcut, and their config element is not a MenuConfigItem.
        if (item.type != MenuItemType.MENU && item.type != MenuItemType.SEPARATOR) {
            shortcut = item.shortcut
        }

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
                params = item.params
                permissions = item.permissions
            }
            MenuItemType.MENU -> {
                // Children are synced rather than replaced, so matching existing elements keep
                // their tags.
                updateSubMenus(item.submenus)
            }
            MenuItemType.SEPARATOR -> {}
        }

        val tag = configItem.xmlTag
        // True only when every child is a text element and all of it is whitespace, meaning the
        // tag has no sub tags or content left.
        if (tag != null && tag.value.children.size == tag.value.textElements.size && tag.value.trimmedText.isEmpty()) {
            // turn tag into closed tag
            object : CollapseTagIntention() {
                init {
                    // Pending document changes are flushed first so the intention edits the
                    // current tag text.
                    DocumentUtils.tryDoPostponedOperations(tag)
                    applyFix(tag.project, tag)
                }
            }
        }
    }

    fun addSubMenu(item: MenuItem): PsiMenuItem {
        // Appends after the current last child.
        return addSubMenu(item, submenus.size)
    }

    fun addSubMenu(item: MenuItem, idx: Int): PsiMenuItem {
        val uSubItem = if (item.isSeparator) {
            (configItem as SubMenuConfigItem).addSeparator(idx)
        } else if (item.isSubMenu) {
            (configItem as SubMenuConfigItem).addSubMenu(idx)
        } else {
            val menuConfigItem = (configItem as SubMenuConfigItem).addMenuItem(idx)
            // Sets the attribute that decides the type before wrapping, so copyFrom's type
            // assertion holds for the new element.
            if (item.isBean) {
                menuConfigItem.bean.value = item.bean
                menuConfigItem.beanMethod.value = item.beanMethod
            } else if (item.isClass) {
                menuConfigItem.className.value = item.fqn
            } else if (item.isScreen) {
                menuConfigItem.screen.value = item.screen
            }
            menuConfigItem
        }
        return create(uSubItem)!!.apply {
            copyFrom(item)
        }
    }

    fun removeSubMenu(targetItem: PsiMenuItem) {
        if (configItem is SubMenuConfigItem) {
            // Only a direct child of this sub menu is removed; other items are ignored.
            if (configItem.allItems.contains(targetItem.configItem)) {
                targetItem.configItem.undefine()
            }
        }
    }

    fun updateSubMenus(submenus: List<MenuItem>) {
        // Snapshot of the current children, consumed from the front as the new list is walked.
        val notUsedSubItems = this.submenus.toMutableList()
        loop@ for (subItem in submenus) {
            if (notUsedSubItems.isNotEmpty()) {
                // Pops existing children until one has the same identifier and type. Each
                // non-matching child popped on the way is undefined. Example: existing A, B, C and
                // new A, C, D: A is copied, B is removed when C is matched, and D is appended.
                do {
                    val used = notUsedSubItems.removeAt(0)
                    if (used.itemIdentifier == subItem.itemIdentifier && used.type == subItem.type) {
                        used.copyFrom(subItem)
                        continue@loop
                    } else {
                        used.configItem.undefine()
                    }
                } while (notUsedSubItems.isNotEmpty())
            }
            // Reached only when no remaining existing child matched, so a new child is added at
            // the end.
            addSubMenu(subItem)
        }
        // Existing children never matched by the new list are removed.
        notUsedSubItems.forEach { it.configItem.undefine() }
    }
}
