package com.telsaria.studio.backend.model

import com.telsaria.studio.backend.model.menu.Param
import com.telsaria.studio.backend.model.menu.Permission
import com.intellij.util.Processor

/**
 * Item of the menu configuration tree
 */
abstract class MenuItem {
    /**
     * Menu item stable identifier
     */
    abstract var id: String?

    /**
     * Menu caption
     */
    abstract var description: String?

    /**
     * Menu icon
     */
    abstract var icon: String?

    /**
     * CSS style name for menu item
     */
    abstract var styleName: String?

    /**
     * Identifier of another menu item before which this one will be inserted
     */
    abstract var insertBefore: String?

    /**
     * Identifier of another menu item after which this one will be inserted
     */
    abstract var insertAfter: String?

    /**
     * Identifier of the menu item in tree
     */
    val itemIdentifier: String
        get() = toString()

    /**
     * Child menu items
     */
    abstract val submenus: List<MenuItem>

    /**
     * Parent MenuItem
     */
    abstract val parent: MenuItem?

    /**
     * Name of a referenced Spring bean
     */
    abstract var bean: String?

    /**
     * Method of the referenced bean to invoke
     */
    abstract var beanMethod: String?

    /**
     * Type of menu item
     */
    abstract val type: MenuItemType

    /**
     * For the `type = ` [MenuItemType.CLASS] specifies a fully qualified name of the class
     */
    abstract var fqn: String?

    abstract var shortcut: String?

    /**
     * Parameters to pass to the opened screen
     */
    abstract val params: List<Param>

    /**
     * Screen access permissions
     */
    abstract val permissions: List<Permission>

    /**
     * A registered screen identifier
     */
    abstract var screen: String?

    /**
     * An indication if the screen opens in a dialog or a new main tab
     */
    enum class OpenType {
        NEW_TAB, DIALOG
    }

    abstract var openType: OpenType?

    /**
     * When the `openType = ` [DIALOG] indicates if a modal window can be resized
     */
    abstract var resizable: Boolean?

    enum class MenuItemType {
        /**
         * Wrapper item without functionality
         */
        MENU,
        /**
         * Divider between menu items
         */
        SEPARATOR,
        /**
         * Opens a registered screen
         */
        SCREEN,
        /**
         * Invokes a method of a referenced Spring bean
         */
        BEAN,
        /**
         * Uses a class given by its fully qualified name
         */
        CLASS;

        /**
         * Compares two items of this type
         */
        internal fun equals(item: MenuItem, other: MenuItem): Boolean {
            // Only the derived identifier is compared, so two items with the same id are equal
            // even if caption, icon or params differ.
            return item.itemIdentifier == other.itemIdentifier
        }

        /**
         * Hash code of an item of this type
         */
        internal fun hashCode(item: MenuItem): Int {
            return item.itemIdentifier.hashCode()
        }
    }

    val isSeparator: Boolean
        get() = type == MenuItemType.SEPARATOR

    val isSubMenu: Boolean
        get() = type == MenuItemType.MENU

    val isScreen: Boolean
        get() = type == MenuItemType.SCREEN

    val isBean: Boolean
        get() = type == MenuItemType.BEAN

    val isClass: Boolean
        get() = type == MenuItemType.CLASS

    /**
     * Identifier precedence: a non-blank id wins, then "-" for separators, then "bean#beanMethod"
     * (bean "a", method "b" gives "a#b"), then fqn or screen.
     */
    override fun toString(): String {
        id?.let { idAttr ->
            if (idAttr.isNotBlank()) {
                return idAttr
            }
        }
        if (isSeparator) {
            return "-"
        }
        if (isBean) {
            return "$bean#$beanMethod"
        } else if (isClass && fqn != null) {
            return fqn!!
        } else if (isScreen && screen != null) {
            return screen!!
        }

        return ""
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Items of different runtime classes are never equal, even when their identifiers match.
        if (javaClass != other?.javaClass) return false

        other as MenuItem

        // The same identifier under different types still compares unequal; the hash does not
        // include type.
        if (type != other.type) return false

        return type.equals(this, other)
    }

    override fun hashCode(): Int {
        // The hash follows the identifier, which is built from mutable fields, so changing id,
        // bean, fqn or screen changes the hash of an item already stored in a hash set or map.
        return type.hashCode(this)
    }

    abstract fun copyFrom(item: MenuItem)

    /**
     * Depth-first pre-order walk; the processor returning false stops the whole walk.
     */
    fun traverse(processor: Processor<MenuItem>) {
        traverseInternal(processor)
    }

    private fun traverseInternal(processor: Processor<MenuItem>): Boolean {
        // When the processor rejects this item, its children are skipped and false propagates, so
        // remaining siblings are skipped too.
        if (processor.process(this)) {
            for (item in submenus) {
                if (!item.traverseInternal(processor)) {
                    return false
                }
            }

            return true
        }

        return false
    }
}
