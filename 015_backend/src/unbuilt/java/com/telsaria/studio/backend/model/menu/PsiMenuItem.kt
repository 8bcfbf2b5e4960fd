/*
 * Wraps one DOM menu config element (a plain item, a submenu or a separator) as a MenuItem. Most
 * attributes are read and written through DomApiProperty delegates bound to the element's DOM
 * values. The item type is derived from which attributes exist, and copyFrom uses it to copy only
 * the fields that apply. The params and permissions setters diff the new list against the existing
 * child tags: matches are updated, stale tags are undefined and new ones are added. updateSubMenus
 * reconciles a submenu's children, in order, against a new list.
 */
package com.telsaria.studio.backend.model.menu

import com.telsaria.studio.backend.dom.menu.MenuConfigItem
import com.telsaria.studio.backend.dom.menu.MenuConfigItemBase
import com.telsaria.studio.backend.dom.menu.SubMenuConfigItem
import com.telsaria.studio.backend.model.MenuConfig
import com.telsaria.studio.backend.model.Param
import com.telsaria.studio.backend.util.DocumentUtils
import com.telsaria.studio.backend.util.DomApiProperty
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.FileIndexFacade
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.xml.util.CollapseTagIntention

/**
 * The constructor is private, so instances come from create; each call wraps the same DOM element
 * in a new object.
 */
class PsiMenuItem private constructor(
        val configItem: MenuConfigItemBase) : MenuItem() {

    /**
     * Resolved on every read through the project's file index; null when the element has no XML
     * element or containing file, or when the file maps to no module.
     */
    val module: Module?
        get() {
            val menuModule = configItem.xmlElement?.containingFile?.let {
                val facade = FileIndexFacade.getInstance(configItem.manager.project)
                facade.getModuleForFile(it.virtualFile)
            }
            return menuModule
        }

    /**
     * Computed once from module at construction and not recomputed afterwards.
     */
    override var isBase: Boolean = module == null

    /**
     * Captured at construction, so it does not follow later changes to configItem.xmlTag.
     */
    val tag: XmlTag? = configItem.xmlTag

    override var description by DomApiProperty(configItem.description)
    override var caption by DomApiProperty(configItem.caption)
    override var icon by DomApiProperty(configItem.icon)
    override var styleName by DomApiProperty(configItem.styleName)
    override var id by DomApiProperty(configItem.id)
    override var insertBefore by DomApiProperty(configItem.insertBefore)
    override var insertAfter by DomApiProperty(configItem.insertAfter)
    /**
     * These cast configItem to MenuConfigItem inside the lambda, so they apply only to plain
     * items, not to submenus or separators.
     */
    override var bean by DomApiProperty { (configItem as MenuConfigItem).bean }
    override var beanMethod by DomApiProperty { (configItem as MenuConfigItem).beanMethod }
    override var fqn by DomApiProperty { (configItem as MenuConfigItem).className }
    override var shortcut by DomApiProperty { (configItem as MenuConfigItem).shortcut }
    override var screen by DomApiProperty { (configItem as MenuConfigItem).screen }
    override var openType by DomApiProperty { (configItem as MenuConfigItem).openType }
    override var resizable by DomApiProperty { (configItem as MenuConfigItem).resizable }

    /**
     * Builds fresh wrappers on every read. Non-submenu elements yield an empty list.
     */
    override val submenus: List<PsiMenuItem>
        get() = when (configItem) {
            is SubMenuConfigItem -> configItem.allItems.mapNotNull { create(it) }
            else ->  listOf()
        }

    /**
     * Null when the DOM parent is not a MenuConfigItemBase.
     */
    override val parent: MenuItem?
        get() {
            val parent = configItem.parent
            return when (parent) {
                is MenuConfigItemBase -> create(parent)
                else -> null
            }
        }

    /**
     * Checks run in priority order. For example, an item with both className and bean set is
     * CLASS, and an item with neither is SCREEN.
     */
    override val type: MenuItemType
        get() {
            if (configItem.isSeparator) {
                return MenuItemType.SEPARATOR
            }

            if (configItem is SubMenuConfigItem) {
                return MenuItemType.MENU
            }

            // Smart cast: any element that is not a separator or a submenu is assumed to be a
            // plain item here.
            configItem as MenuConfigItem
            if (configItem.className.exists()) {
                return MenuItemType.CLASS
            }

            if (configItem.bean.exists() || configItem.beanMethod.exists()) {
                return MenuItemType.BEAN
            }

            return MenuItemType.SCREEN
        }

    override var params: List<Param>
        get() = (configItem as MenuConfigItem).params.map { ParamPsi(it) }
        set(params) {
            configItem as MenuConfigItem

            val oldParams = configItem.params
            // Keyed by name, so a later duplicate name wins: [(a,1),(a,2)] leaves a=2.
            val newParams = mutableMapOf(*params.map { it.name to it.value }.toTypedArray())

            // A matching existing param has its value updated and its name removed from the map,
            // so it is not added again. If two existing tags share a name, the second one is
            // undefined.
            oldParams
                    .forEach {
                        val name = it.name.value
                        when (name) {
                            in newParams -> {
                                it.value.value = newParams[name]
                                newParams.remove(name)
                            }

                            else -> it.undefine()
                        }
                    }

            // Whatever is left in the map gets new tags, in insertion order, because mutableMapOf
            // keeps insertion order.
            newParams.forEach {
                val newParam = configItem.addParam()
                newParam.name.value = it.key
                newParam.value.value = it.value
            }

            // Keeps the permissions tag below the params after new param tags are appended.
            movePermissionsTagDown()
        }

    override var permissions: List<Permission>
        get() = (configItem as MenuConfigItem)
                .permissions
                .permissions
                .map { PermissionPsi(it, Permission.PermissionType.ENTITY_ATTR) }
        set(permissions) {
            // Keyed by target; a later duplicate target replaces an earlier one.
            val newPermissions = permissions
                    .map { it.target to it }
                    .toMap()
                    .toMutableMap()

            val permissionsTag = (configItem as MenuConfigItem).permissions

            for (permission in permissionsTag.permissions) {
                val target = permission.target.value
                when {
                    target in newPermissions -> {
                        // Only the type is rewritten, because the target already matches.
                        permission.type.value = newPermissions[target]!!.type
                        newPermissions.remove(target)
                    }
                    else -> permission.undefine()
                }
            }

            newPermissions.forEach {
                val newPermission = permissionsTag.addPermission()
                newPermission.target.value = it.key
                newPermission.type.value = it.value.type
            }

            // Drops the permissions wrapper tag when no entries remain in it.
            permissionsTag.xmlTag?.let { permissionsXmlTag ->
                if (permissionsXmlTag.subTags.isEmpty()) {
                    permissionsXmlTag.delete()
                }
            }

            movePermissionsTagDown()
        }

    /**
     * Derived once from the containing file; null when there is no tag or the file is not an
     * XmlFile.
     */
    override var config: MenuConfig? =
            (configItem.xmlTag?.containingFile as? XmlFile)?.let { MenuConfig(it) }

    /**
     * A plain field initialised from the element, so assigning to it does not write to the DOM.
     */
    override var packageName: String? = configItem.packageName

    /**
     * Moves the permissions tag to just after the last param. It does nothing when the item or its
     * permissions tag does not exist, or when there are no params.
     */
    private fun movePermissionsTagDown() {
        configItem as MenuConfigItem
        val permissions = configItem.permissions
        if (!configItem.exists() || !permissions.exists()) {
            return
        }

        val menuItemXmlTag = configItem.xmlTag
        val params = configItem.params
        if (params.isEmpty()) {
            return
        }

        val lastParam = params[params.size - 1]
        val permissionsXmlTag = permissions.xmlTag
        // addAfter inserts a copy of the tag, so the original is deleted afterwards to avoid a
        // duplicate.
        menuItemXmlTag!!.addAfter(permissionsXmlTag!!, lastParam.xmlTag)
        permissionsXmlTag.delete()
    }

    override fun copyFrom(item: MenuItem) {
        // The assertion only runs when JVM assertions are enabled. Callers such as addSubMenu set
        // the type-defining attribute beforehand so that the types match.
        assert(item.type == this.type)

        id = item.id
        config = item.config
        description = item.description
        caption = item.caption
        icon = item.icon
        insertBefore = item.insertBefore
        insertAfter = item.insertAfter
        packageName = item.packageName
        styleName = item.styleName

        // Shortcut applies only to leaf items.
        if (item.type != MenuItemType.MENU && item.type != MenuItemType.SEPARATOR) {
            shortcut = item.shortcut
        }

        // Separators copy nothing beyond the common fields above.
        when (item.type) {
            MenuItem.MenuItemType.BEAN -> {
                bean = item.bean
                beanMethod = item.beanMethod
            }
            MenuItem.MenuItemType.MENU -> {
                updateSubMenus(item.submenus)
            }
            MenuItem.MenuItemType.SCREEN -> {
                screen = item.screen
                openType = item.openType
                params = item.params
                permissions = item.permissions
            }
            MenuItem.MenuItemType.CLASS -> fqn = item.fqn
            else -> {}
        }

        // If the tag's body holds only text and that text is blank, the tag is collapsed to a
        // self-closing one, e.g. <item id="x"></item> becomes <item id="x"/>.
        val itemTag = configItem.xmlTag
        if (itemTag != null) {
            val tagXmlChildren = itemTag.value.children.size
            if (tagXmlChildren == itemTag.value.textElements.size) {
                val body = itemTag.value.trimmedText
                if (body.isEmpty()) {
                    // The anonymous subclass exists only to run its init block. Pending document
                    // operations are flushed first so that applyFix sees the current PSI.
                    object : CollapseTagIntention() {
                        init {
                            DocumentUtils.tryDoPostponedOperations(itemTag)
                            applyFix(itemTag.project, itemTag)
                        }
                    }
                }
            }
        }
    }

    @JvmOverloads
    fun addSubMenu(item: MenuItem,
                   targetIndex: Int = submenus.size): PsiMenuItem {

        // Creates a child of the matching kind at targetIndex. For plain items the attribute that
        // decides the type is set first, so the new wrapper's type equals the source item's type
        // when copyFrom asserts it.
        val target = when {
            item.isSeparator -> {
                (configItem as SubMenuConfigItem).addSeparator(targetIndex)
            }
            item.isSubMenu -> {
                (configItem as SubMenuConfigItem).addSubMenu(targetIndex)
            }
            else -> {
                val resultItem = (configItem as SubMenuConfigItem).addMenuItem(targetIndex)
                when {
                    item.isBean -> {
                        resultItem.bean.value = item.bean
                        resultItem.beanMethod.value = item.beanMethod
                    }
                    item.isClass -> {
                        resultItem.className.value = item.fqn
                    }
                    item.isScreen -> {
                        resultItem.screen.value = item.screen
                    }
                }
                resultItem
            }
        }
        // create never returns null, so the !! cannot fail.
        val subItem = create(target)!!
        subItem.copyFrom(item)
        return subItem
    }

    /**
     * Only direct children of this submenu are undefined; any other target, or a non-submenu
     * receiver, leaves the DOM unchanged.
     */
    fun removeSubMenu(targetItem: PsiMenuItem) {
        when (configItem) {
            is SubMenuConfigItem -> {
                if (targetItem.configItem in configItem.allItems) {
                    targetItem.configItem.undefine()
                }
            }
        }
    }

    // Walks the existing submenus in order: existing items whose ID or type differ from the next
    // new item are removed, a matching one is updated from it; new items left without a match are
    // appended and existing items left over at the end are removed
    fun updateSubMenus(submenus: List<MenuItem>) {
        // A snapshot, so removals below do not affect the list being walked.
        val oldItems = this.submenus.toMutableList()

        for (newItem in submenus) {
            var itemToUpdate: PsiMenuItem? = null
            // Example: old [A,B,C], new [B,D]. For B, A is undefined and B is matched and updated.
            // For D, C is undefined, the list runs empty and D is appended. The result is [B,D].
            while (oldItems.isNotEmpty() && itemToUpdate == null) {
                val oldItem = oldItems.first()
                oldItems.removeAt(0)
                if (oldItem.itemIdentifier == newItem.itemIdentifier
                        && oldItem.type == newItem.type) {
                    itemToUpdate = oldItem
                } else {
                    oldItem.configItem.undefine()
                }
            }

            when {
                itemToUpdate != null -> itemToUpdate.copyFrom(newItem)
                else -> addSubMenu(newItem)
            }
        }

        // Undefines old items that were never reached.
        oldItems.forEach {it.configItem.undefine() }
    }

    companion object {
        /**
         * Always returns a non-null wrapper despite the nullable return type.
         */
        @JvmStatic
        fun create(item: MenuConfigItemBase): PsiMenuItem? = PsiMenuItem(item)
    }
}
