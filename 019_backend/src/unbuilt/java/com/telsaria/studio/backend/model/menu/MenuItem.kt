/*
 * Models one node of a menu tree, whose kind comes from its MenuItemType. That type also decides
 * equality and hashing. Subclasses hold the data and children. This base derives a display
 * identifier, finds nodes by id and walks the tree depth-first in pre-order, visiting a node
 * before its submenus. Any processor can stop the walk early by returning false.
 */
package com.telsaria.studio.backend.model.menu

import com.telsaria.studio.backend.model.MenuConfig
import com.telsaria.studio.backend.model.Param
import com.intellij.util.Processor
import java.util.Objects

abstract class MenuItem {

    enum class OpenType {
        NEW_TAB, DIALOG
    }

    abstract var id: String?
    abstract var description: String?
    abstract var caption: String?
    abstract var icon: String?
    abstract var styleName: String?
    val itemIdentifier: String
        get() = toString()
    abstract var insertBefore: String?
    abstract var insertAfter: String?
    abstract val submenus: MutableList<MenuItem>
    abstract val parent: MenuItem?
    abstract var bean: String?
    abstract var beanMethod: String?
    abstract var fqn: String?
    abstract var shortcut: String?
    abstract val params: MutableList<Param>
    abstract val permissions: MutableList<Permission>
    abstract var screen: String?
    abstract var openType: OpenType?
    abstract var resizable: Boolean?
    abstract var isBase: Boolean
    abstract var packageName: String?
    abstract var config: MenuConfig?

    abstract val type: MenuItemType

    fun isSeparator(): Boolean {
        return type == MenuItemType.SEPARATOR
    }

    fun isSubMenu(): Boolean {
        return type == MenuItemType.MENU
    }

    fun isScreen(): Boolean {
        return type == MenuItemType.SCREEN
    }

    fun isBean(): Boolean {
        return type == MenuItemType.BEAN
    }

    fun isClass(): Boolean {
        return type == MenuItemType.CLASS
    }

    /**
     * The first rule that applies wins: a non-blank id, then "-" for separators, then
     * bean#beanMethod, then fqn for classes or screen for screens, and otherwise an empty string.
     * For example, a BEAN with no id, bean b and beanMethod m gives b#m.
     */
    override fun toString(): String {
        val id = id
        val fqn = fqn
        val screen = screen
        return when {
            !id.isNullOrBlank() -> id.orEmpty()
            isSeparator() -> "-"
            isBean() -> "$bean#$beanMethod"
            isClass() && fqn != null -> fqn
            isScreen() && screen != null -> screen.orEmpty()
            else -> ""
        }
    }

    /**
     * Two items are equal only if they share the runtime class and the type. The field comparison
     * itself is left to the type.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as MenuItem

        if (type != other.type) return false

        return type.equals(this, other)
    }

    /**
     * Delegated to the same type object as equals, so the two stay consistent.
     */
    override fun hashCode(): Int {
        return type.hashCode(this)
    }

    abstract fun copyFrom(item: MenuItem)

    /**
     * The receiver itself is checked first. The walk stops at the first node whose id equals
     * nodeId, so a null nodeId can match a node with a null id. Returns null when nothing matches.
     */
    fun findNodeRecursive(nodeId: String?): MenuItem? {
        val list = ArrayList<MenuItem>()
        traverse {
            if (Objects.equals(it.id, nodeId)) {
                list.add(it)
                return@traverse false
            }
            true
        }
        return list.firstOrNull()
    }

    /**
     * Uses equals, so it returns the first equal child, or -1 when there is none.
     */
    fun getIndex(item: MenuItem): Int {
        return submenus.indexOf(item)
    }

    fun traverse(processor: Processor<MenuItem>) {
        traverseInternal(processor)
    }

    /**
     * A false result propagates up through every level, so remaining siblings and ancestors' later
     * children are skipped too.
     */
    private fun traverseInternal(processor: Processor<MenuItem>): Boolean {
        if (!processor.process(this)) {
            return false
        }
        for (item in submenus) {
            if (!item.traverseInternal(processor)) {
                return false
            }
        }
        return true
    }
}
