/*
 * Abstract menu tree node shared by the editable model and PSI-backed items. Identity, equality
 * and hashing depend on the item type: typed items compare by their target (bean and method,
 * screen, or class name), while menus and separators are equal only to themselves. Lookup and
 * indexing run on a depth-first pre-order walk over submenus that a processor can stop early.
 */
package com.telsaria.studio.backend.model.menu

import com.intellij.util.Processor

abstract class MenuItem {

    abstract var id: String?
    abstract var description: String?
    abstract var caption: String?
    abstract var insertAfter: String?
    abstract var insertBefore: String?
    abstract var icon: String?
    abstract var styleName: String?
    abstract var bean: String?
    abstract var beanMethod: String?
    abstract val type: MenuItemType
    abstract var fqn: String?
    abstract var shortcut: String?
    abstract var screen: String?
    abstract val isBase: Boolean
    abstract val parent: MenuItem?
    abstract var resizable: Boolean?
    abstract var openType: OpenType?
    abstract var packageName: String?
    val itemIdentifier: String
        get() = toString()
    abstract val submenus: List<MenuItem>
    abstract val permissions: List<Permission>
    abstract val params: List<Param>

    val isSeparator: Boolean get() = type == MenuItemType.SEPARATOR

    val isSubMenu: Boolean get() = type == MenuItemType.MENU

    val isScreen: Boolean get() = type == MenuItemType.SCREEN

    fun isBean(): Boolean {
        return type == MenuItemType.BEAN
    }

    fun isClass(): Boolean {
        return type == MenuItemType.CLASS
    }

    /**
     * Picks a label in this order: non-blank id, "-" for separators, bean#method, class fqn,
     * screen, else empty; itemIdentifier returns this label.
     */
    override fun toString(): String {
        return when {
            !id.isNullOrBlank() -> id!!
            isSeparator -> "-"
            isBean() -> "$bean#$beanMethod"
            isClass() && fqn != null -> fqn!!
            isScreen && screen != null -> screen!!
            else -> ""
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // Items of different runtime classes are never equal, even when they have the same target.
        if (other == null || javaClass != other.javaClass) {
            return false
        }

        other as MenuItem
        if (type != other.type) {
            return false
        }

        return type.equals(this, other)
    }

    override fun hashCode(): Int {
        return type.hashCode(this)
    }

    abstract fun copyFrom(item: MenuItem)

    /**
     * Checks this node first, then its submenus in pre-order, and returns the first id match; a
     * null nodeId matches the first node whose id is null.
     */
    fun findNodeRecursive(nodeId: String?): MenuItem? {
        val result = arrayListOf<MenuItem>()
        this.traverse(Processor {
            if (it.id == nodeId) {
                result.add(it)
                return@Processor false
            }
            return@Processor true
        })
        return if (result.isEmpty()) null else result[0]
    }

    /**
     * indexOf uses equals, so the first submenu with the same target counts as a match; the result
     * is -1 when none matches.
     */
    fun getIndex(item: MenuItem): Int {
        return submenus.indexOf(item)
    }

    fun traverse(processor: Processor<MenuItem>) {
        traverseInternal(processor)
    }

    private fun traverseInternal(processor: Processor<MenuItem>): Boolean {
        // A false result stops the whole walk, not just this subtree, because the false is passed
        // up through every caller.
        if (!processor.process(this)) {
            return false
        }
        for (it in submenus) {
            if (!it.traverseInternal(processor)) {
                return false
            }
        }
        return true
    }

    enum class MenuItemType {
        MENU,
        SEPARATOR,
        SCREEN,
        BEAN,
        CLASS;

        internal fun equals(first: MenuItem, second: MenuItem): Boolean {
            if (this == BEAN) {
                return first.bean == second.bean && first.beanMethod == second.beanMethod
            } else if (this == SCREEN) {
                return first.screen == second.screen
            } else if (this == CLASS) {
                return first.fqn == second.fqn
            }
            // MENU and SEPARATOR reach this line, so two distinct instances of those types are
            // never equal.
            return false
        }

        internal fun hashCode(item: MenuItem): Int {
            // Starts from the enum constant's hash so items of different types tend to differ;
            // null fields hash to 0 through Kotlin's nullable hashCode.
            var result = hashCode()
            if (this == BEAN) {
                result = 31 * result + item.bean.hashCode()
                result = 31 * result + item.beanMethod.hashCode()
            } else if (this == SCREEN) {
                result = 31 * result + item.screen.hashCode()
            } else if (this == CLASS) {
                result = 31 * result + item.fqn.hashCode()
            }
            return result
        }
    }

    enum class OpenType {
        NEW_TAB,
        DIALOG
    }
}
