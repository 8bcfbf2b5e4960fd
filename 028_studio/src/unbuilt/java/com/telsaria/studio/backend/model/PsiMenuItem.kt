/*
 * Adapts an XML menu element, seen through IntelliJ's DOM API, to the MenuItem model, so that
 * reading or writing a property reads or edits the XML. Wrappers come from create, which goes
 * through MetadataUtil.raPsiCached keyed on the element's tag. Scalar properties use a delegate
 * over a GenericAttributeValue that removes the attribute when given null, a blank string or
 * false. The params and permissions setters merge a new list into the existing child elements by
 * key, then move the permissions tag after the last param. copyFrom and updateSubMenus copy
 * another MenuItem's state into this one, recursing into submenus through addSubMenu.
 */
package com.telsaria.studio.backend.model

import com.telsaria.studio.backend.dom.menu.MenuConfigItem
import com.telsaria.studio.backend.dom.menu.MenuConfigItemBase
import com.telsaria.studio.backend.dom.menu.SubMenuConfigItem
import com.telsaria.studio.backend.model.menu.Param
import com.telsaria.studio.backend.model.menu.ParamPsi
import com.telsaria.studio.backend.model.menu.Permission
import com.telsaria.studio.backend.model.menu.PermissionPsi
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.FileIndexFacade
import com.intellij.psi.xml.XmlTag
import com.intellij.util.xml.DomManager
import com.intellij.util.xml.GenericAttributeValue
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PsiMenuItem private constructor(val configItem: MenuConfigItemBase) : MenuItem() {

    companion object {

        @JvmStatic
        fun create(item: MenuConfigItemBase): PsiMenuItem? {
            // An item with no XML tag yields null instead of a wrapper.
            item.xmlTag?.let { tag ->
                return MetadataUtil.raPsiCached<PsiMenuItem>(tag) {
                    // The DOM element is looked up again from the tag rather than taken from item,
                    // and the cast fails if the tag maps to another element type.
                    val domElement = DomManager.getDomManager(tag.project).getDomElement(tag)
                    PsiMenuItem(domElement as MenuConfigItemBase)
                }
            }
            return null
        }
    }

    /**
     * Resolved from the containing file's virtual file, and null when the config item has no XML
     * element.
     */
    val module: Module? = configItem.xmlElement?.containingFile
            ?.let { FileIndexFacade.getInstance(configItem.manager.project).getModuleForFile(it.virtualFile) }

    val tag: XmlTag? = configItem.xmlTag

    /**
     * Holds a supplier, so the attribute is fetched on every get and set. For attributes that
     * exist only on MenuConfigItem, the cast waits until the property is used, so wrapping a
     * submenu or separator does not throw.
     */
    private class DomApiProperty<T>(val genericAttributeValue: () -> GenericAttributeValue<T>) :
            ReadWriteProperty<Any, T?> {

        /**
         * For attributes on the base type, where the attribute object can be captured once.
         */
        constructor(genericAttributeValue: GenericAttributeValue<T>) : this({ genericAttributeValue })

        public override fun getValue(thisRef: Any, property: KProperty<*>): T? {
            return genericAttributeValue().value
        }

        public override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
            // Null, a blank string and false all remove the attribute instead of writing it. For
            // example, setting resizable to false removes the attribute, so a later read returns
            // null rather than false.
            if ((value is String && value.isBlank())
                    || (value is Boolean && !value)
                    || value == null) {
                genericAttributeValue().undefine()
            } else {
                genericAttributeValue().setValue(value)
            }
        }
    }

    private val descriptionDelegate: DomApiProperty<String> = DomApiProperty(configItem.description)
    override var description: String? by descriptionDelegate

    private val iconDelegate: DomApiProperty<String> = DomApiProperty(configItem.icon)
    override var icon: String? by iconDelegate

    private val styleNameDelegate: DomApiProperty<String> = DomApiProperty(configItem.styleName)
    override var styleName: String? by styleNameDelegate

    private val idDelegate: DomApiProperty<String> = DomApiProperty(configItem.id)
    override var id: String? by idDelegate

    private val insertBeforeDelegate: DomApiProperty<String> = DomApiProperty(configItem.insertBefore)
    override var insertBefore: String? by insertBeforeDelegate

    private val insertAfterDelegate: DomApiProperty<String> = DomApiProperty(configItem.insertAfter)
    override var insertAfter: String? by insertAfterDelegate

    /**
     * Built anew on each read; non-submenu items have no children, and children that create cannot
     * wrap are dropped.
     */
    override val submenus: List<PsiMenuItem>
        get() = (configItem as? SubMenuConfigItem)?.let { subMenuConfigItem ->
            subMenuConfigItem
                    .allItems
                    .mapNotNull { PsiMenuItem.create(it) }
        } ?: emptyList()

    /**
     * Null when the DOM parent is not a menu element, for example at the top of the menu tree.
     */
    override val parent: MenuItem? get() = (configItem.parent as? MenuConfigItemBase)?.let {
        PsiMenuItem.create(it)
    }

    /**
     * Throws ClassCastException on first use if this wraps a submenu or separator.
     */
    private val beanDelegate: DomApiProperty<String> =
            DomApiProperty<String>({ (configItem as MenuConfigItem).bean })
    override var bean: String? by beanDelegate

    private val beanMethodDelegate: DomApiProperty<String> =
            DomApiProperty<String>({ (configItem as MenuConfigItem).beanMethod })
    override var beanMethod: String? by beanMethodDelegate

    private val fqnDelegate: DomApiProperty<String> =
            DomApiProperty<String>({ (configItem as MenuConfigItem).className })
    override var fqn: String? by fqnDelegate

    private val shortcutDelegate: DomApiProperty<String> =
            DomApiProperty<String>({ (configItem as MenuConfigItem).shortcut })
    override var shortcut: String? by shortcutDelegate

    private val screenDelegate: DomApiProperty<String> =
            DomApiProperty<String>({ (configItem as MenuConfigItem).screen })
    override var screen: String? by screenDelegate

    private val openTypeDelegate: DomApiProperty<MenuItem.OpenType> =
            DomApiProperty<MenuItem.OpenType>({ (configItem as MenuConfigItem).openType })
    override var openType: MenuItem.OpenType? by openTypeDelegate

    private val resizableDelegate: DomApiProperty<Boolean> =
            DomApiProperty<Boolean>({ (configItem as MenuConfigItem).resizable })
    override var resizable: Boolean? by resizableDelegate

    /**
     * Order matters: separator and submenu are checked before the cast to MenuConfigItem.
     * className wins over bean, and SCREEN is the fallback when neither className, bean nor
     * beanMethod exists.
     */
    override val type: MenuItem.MenuItemType
        get() = when {
            configItem.isSeparator -> MenuItem.MenuItemType.SEPARATOR
            configItem as? SubMenuConfigItem != null -> MenuItem.MenuItemType.MENU
            (configItem as MenuConfigItem).className.exists() -> MenuItem.MenuItemType.CLASS
            (configItem as MenuConfigItem).bean.exists()
                    || (configItem as MenuConfigItem).beanMethod.exists() -> MenuItem.MenuItemType.BEAN
            else -> MenuItem.MenuItemType.SCREEN
        }

    override var params: List<Param>
        get() = (configItem as MenuConfigItem).params.map { ParamPsi(it) }
        set(params) {
            val menuConfigItem = configItem as MenuConfigItem
            // Keyed by name, so for duplicate names the last value wins.
            val mutableMap = params.associate { it.name to it.value }.toMutableMap()

            // Existing params are updated in place when their name is in the map and removed
            // otherwise. For example, old [a, b] and new [b, c] removes a, updates b and then
            // appends c.
            for (oldParam in menuConfigItem.params) {
                val paramIdentifier = oldParam.name.value
                if (mutableMap.containsKey(paramIdentifier)) {
                    oldParam.value.value = mutableMap[paramIdentifier]
                    mutableMap.remove(paramIdentifier)
                } else {
                    oldParam.undefine()
                }
            }
            // Whatever is left is new and gets appended after the existing params, which is why
            // the permissions tag is moved afterwards.
            for ((mapKey, mapValue) in mutableMap) {
                menuConfigItem.addParam().apply {
                    name.value = mapKey
                    value.value = mapValue
                }
            }
            movePermissionsTagDown()
        }

    override var permissions: List<Permission>
        get() = (configItem as MenuConfigItem).permissions.permissions.map { PermissionPsi(it) }
        set(permissions) {
            // Keyed by target, so for duplicate targets the last permission wins.
            val mutableMap = permissions.associateBy { it.target }.toMutableMap()
            val permissionsTag = (configItem as MenuConfigItem).permissions

            for (oldPermission in permissionsTag.permissions) {
                val oldPermissionId = oldPermission.target.value
                if (mutableMap.containsKey(oldPermissionId)) {
                    // Only the type is rewritten, since the target is the matching key.
                    oldPermission.type.value = mutableMap[oldPermissionId]!!.type
                    mutableMap.remove(oldPermissionId)
                } else {
                    oldPermission.undefine()
                }
            }
            for ((key, value) in mutableMap) {
                permissionsTag.addPermission().apply {
                    target.value = key
                    type.value = value.type
                }
            }
            // Permission count changes do not affect order, but the tag is still realigned after
            // the params.
            movePermissionsTagDown()
        }

    /**
     * If element exists, move permissions tag down (after last param)
     */
    private fun movePermissionsTagDown() {
        // Does nothing unless the item and its permissions tag both exist and there is at least
        // one param.
        val menuConfigItem = configItem as MenuConfigItem

        val permissions = menuConfigItem.permissions

        if (menuConfigItem.exists() && permissions.exists()) {
            val deletedTag = menuConfigItem.xmlTag
            val params = menuConfigItem.params
            if (params.isNotEmpty()) {
                val afterAnchor = params[params.size - 1]
                val copiedTag = permissions.xmlTag
                // addAfter inserts a copy of the permissions tag after the last param's tag.
                // copiedTag still points at the old tag, which the next line deletes.
                deletedTag!!.addAfter(copiedTag!!, afterAnchor.xmlTag)
                copiedTag.delete()
            }
        }
    }

    /**
     * The assert only fires when JVM assertions are enabled. Otherwise the type-specific branch
     * below follows the source item's type.
     */
    override fun copyFrom(item: MenuItem) {
        assert(item.type == type)
        id = item.id
        description = item.description
        icon = item.icon
        insertBefore = item.insertBefore
        insertAfter = item.insertAfter
        styleName = item.styleName
        // Menus and separators are not MenuConfigItem, so the shortcut delegate's cast would fail
        // for them.
        if (item.type != MenuItem.MenuItemType.MENU && item.type != MenuItem.MenuItemType.SEPARATOR) {
            shortcut = item.shortcut
        }

        when (item.type) {
            // Recurses through updateSubMenus, which may call addSubMenu and copyFrom on the
            // children.
            MenuItem.MenuItemType.MENU -> updateSubMenus(item.submenus)
            MenuItem.MenuItemType.BEAN -> {
                bean = item.bean
                beanMethod = item.beanMethod
            }
            MenuItem.MenuItemType.CLASS -> fqn = item.fqn
            MenuItem.MenuItemType.SCREEN -> {
                screen = item.screen
                openType = item.openType
                // Each of these two setters ends with movePermissionsTagDown.
                params = item.params
                permissions = item.permissions
            }
            MenuItem.MenuItemType.SEPARATOR -> {
            }
        }
    }

    /**
     * The default index equals the current child count, so the new item is appended.
     */
    @JvmOverloads
    fun addSubMenu(item: MenuItem, index: Int = submenus.size): PsiMenuItem {
        val returnItem: MenuConfigItemBase = when {
            // Separator element
            item.isSeparator -> (configItem as SubMenuConfigItem).addSeparator(index)
            item.isSubMenu -> (configItem as SubMenuConfigItem).addSubMenu(index)

            else -> (configItem as SubMenuConfigItem).addMenuItem(index).also {
                if (item.isBean) {
                    it.bean.value = item.bean
                    it.beanMethod.value = item.beanMethod
                } else if (item.isClass) {
                    it.className.value = item.fqn
                } else if (item.isScreen) {
                    it.screen.value = item.screen
                }
            }
        }

        // The !! throws if create cannot wrap the new element. copyFrom then fills the remaining
        // attributes.
        return PsiMenuItem.create(returnItem)!!.apply { this@apply.copyFrom(item) }
    }

    /**
     * Only direct children of this submenu are removed; any other target is ignored.
     */
    fun removeSubMenu(targetItem: PsiMenuItem) {
        // Remove submenu
        if (configItem is SubMenuConfigItem && targetItem.configItem in configItem.allItems) {
            targetItem.configItem.undefine()
        }
    }

    /**
     * Matching is positional from the front. Each existing item whose identifier or type differs
     * from the next wanted item is deleted until a match is found. For example, existing [A, B]
     * and wanted [B, A] deletes A and updates B, then finds the list empty and appends a new A.
     */
    fun updateSubMenus(submenus: List<MenuItem>) {
        val items: MutableList<PsiMenuItem> = this.submenus.toMutableList()
        for (item in submenus) {
            // Update existed submenu or create the new one; non-matching existing submenus are removed
            var targetItem: PsiMenuItem? = null
            while (targetItem == null && items.isNotEmpty()) {
                targetItem = items.removeAt(0)
                if (targetItem.itemIdentifier != item.itemIdentifier || targetItem.type != item.type) {
                    targetItem.configItem.undefine()
                    targetItem = null
                }
            }
            if (targetItem != null) {
                targetItem.copyFrom(item)
            } else {
                addSubMenu(item)
            }
        }
        // Remove all submenus, that exists on configuration but not provided in update
        for (item in items) {
            item.configItem.undefine()
        }
    }
}
